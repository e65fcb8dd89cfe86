/*
 * Click handler for the send-log button: it passes the fragment's activity to AppLogger.sendLog.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class SendLogClickListener implements View.OnClickListener {
	final LoggingFragment fragment;
	
	SendLogClickListener(LoggingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.logger.sendLog(fragment.getActivity());       
	}
}
