/*
 * Negative-button handler for the delete-older-than confirmation: it only cancels the dialog, so
 * no location rows are removed.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

class CancelDeleteOlderThanListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	CancelDeleteOlderThanListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
