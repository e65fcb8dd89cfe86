/*
 * Negative-button handler for the clear-log confirmation: it only cancels the dialog, so the log
 * stays untouched.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

class CancelDeleteLogListener implements DialogInterface.OnClickListener {
	final LoggingFragment fragment;
	
	CancelDeleteLogListener(LoggingFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
