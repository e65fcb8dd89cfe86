/*
 * Click handler for the read-log button: each click starts a new ReadLogTask on the fragment.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class ReadLogClickListener implements View.OnClickListener {
	final LoggingFragment fragment;
	
	ReadLogClickListener(LoggingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.new ReadLogTask().execute();
	}
}
