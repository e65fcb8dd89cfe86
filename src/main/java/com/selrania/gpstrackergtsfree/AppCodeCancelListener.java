package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Cancel on the application code dialog closes the app, as a wrong code does.
 */
class AppCodeCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	AppCodeCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		activity.finish();
	}
}
