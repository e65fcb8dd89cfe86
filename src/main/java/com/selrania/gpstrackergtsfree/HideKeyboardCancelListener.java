/*
 * Negative-button handler for the passcode prompt: it toggles the soft keyboard, which
 * showPassCodeDialog forced up when the prompt opened.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardCancelListener implements DialogInterface.OnClickListener {	
	final LocationDataFragment fragment;

	HideKeyboardCancelListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current keyboard state rather than hiding it, so this relies
		// on the keyboard being shown at this point.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
