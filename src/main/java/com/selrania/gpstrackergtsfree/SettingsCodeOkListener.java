/*
 * Runs when the settings code dialog's positive button is pressed. PassCode is read again on every
 * click, so a code changed in the settings applies to the next dialog.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Opens the settings only when the typed code equals the stored "PassCode".
 */
class SettingsCodeOkListener implements DialogInterface.OnClickListener {
	private final EditText codeField;
	final MainActivity activity;

	SettingsCodeOkListener(MainActivity activity, EditText codeField) {
		this.activity = activity;
		this.codeField = codeField;
	}

	public void onClick(DialogInterface dialog, int which) {
		String passCode = PreferenceManager.getDefaultSharedPreferences(activity).getString("PassCode", "");
		// Compares the whole text exactly and case-sensitively: with 42 stored, 42 opens the
		// settings, but 41 or " 42" only bring the toast.
		if (passCode.equals(codeField.getText().toString())) {
			Intent intent = new Intent();
			intent.setClass(activity, SetPreferenceActivity.class);
			activity.startActivityForResult(intent, 0);
		} else {
			Toast.makeText(activity, R.string.wrong_code, Toast.LENGTH_LONG).show();
		}
		// Runs on both branches, the same toggle the cancel listener performs.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
