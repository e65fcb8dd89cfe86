package com.selrania.gpstrackergtsfree;

/**
 * Runnable that calls MainActivity.refreshFragments, for code that schedules work as a Runnable.
 */
class MainActivityRefresher implements Runnable {
	final MainActivity activity;
	
	MainActivityRefresher (MainActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.refreshFragments();
	}
}
