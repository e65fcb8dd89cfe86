package com.selrania.gpstrackergtsfree;

import java.util.TimerTask;

/**
 * Timer task of MainActivity: each run refreshes the visible page on the UI thread.
 */
class RefreshTask extends TimerTask {
	final MainActivity activity;

	RefreshTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshOnUiThread();
	}
}
