/*
 * Cancel on the settings code dialog only toggles the soft keyboard. Unlike AppCodeCancelListener
 * it does not finish the activity, so the app keeps running and the settings stay closed.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class SettingsCodeCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	SettingsCodeCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
