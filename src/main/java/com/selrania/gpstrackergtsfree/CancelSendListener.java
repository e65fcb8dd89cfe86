/*
 * Negative-button handler for the send confirmation: it only cancels the dialog, so no upload task
 * is started.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

class CancelSendListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	CancelSendListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
