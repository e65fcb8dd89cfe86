/*
 * Click handler for the delete-log button: it only opens the fragment's clear-log confirmation
 * dialog.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class DeleteLogClickListener implements View.OnClickListener {
	final LoggingFragment fragment;
	
	DeleteLogClickListener(LoggingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showClearLogDialog();
	}
}
