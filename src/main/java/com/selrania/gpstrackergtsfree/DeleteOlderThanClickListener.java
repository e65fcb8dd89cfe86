/*
 * Click handler for the delete-older-than button: it only opens the confirmation dialog that names
 * the configured day count.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class DeleteOlderThanClickListener implements View.OnClickListener {
	final LocationDataFragment fragment;
	
	DeleteOlderThanClickListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showDeleteOlderThanDialog();
	}
}
