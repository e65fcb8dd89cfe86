/*
 * Positive-button handler for the passcode prompt. It compares the typed text with the stored
 * PassCode setting; an exact string match opens the delete-all confirmation, and any other entry
 * shows a wrong-code toast.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class PassCodeOkListener implements DialogInterface.OnClickListener {
	private final EditText passCodeField;
	final LocationDataFragment fragment;
	
	PassCodeOkListener(LocationDataFragment fragment, EditText passCodeField) {
		this.fragment = fragment;
		this.passCodeField = passCodeField;
	}

	public void onClick(DialogInterface dialog, int which) {
		String inputCode = passCodeField.getText().toString();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		String passCode = preferences.getString("PassCode", "");
		if (passCode.equals(inputCode)) {
			fragment.showDeleteAllDialog();
		} else {
			Toast toast = Toast.makeText(fragment.getActivity(), R.string.wrong_code,Toast.LENGTH_LONG);
			toast.show();
		}
		// The keyboard was forced up when the prompt opened, so it is toggled again whichever
		// branch ran.
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
