/*
 * Dialog button handler that cancels the dialog it was clicked in, so any cancel listener set on
 * that dialog also runs.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	
	final GPSTracker tracker;
	
	CancelDialogListener(GPSTracker tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) 
	{
		dialog.cancel();
	}

}
