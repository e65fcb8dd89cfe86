/*
 * Confirm handler for clearing the log: it empties the log through the fragment's AppLogger and
 * logs that the log was cleared. It then blanks the shown text and refreshes the debug and size
 * labels.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

class ClearLogListener implements DialogInterface.OnClickListener {
	final LoggingFragment fragment;
	
	ClearLogListener(LoggingFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.logger.clearLog();
		AppLogger.log(fragment.tag, "Log cleared", fragment.getActivity(),true);
		fragment.logText.setText("");
		fragment.updateDebugInfo();
	}
}
