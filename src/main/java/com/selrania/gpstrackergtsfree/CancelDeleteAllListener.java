/*
 * Negative-button handler for the delete-all confirmation: it only cancels the dialog, so the
 * stored locations stay unchanged.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

class CancelDeleteAllListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	CancelDeleteAllListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
