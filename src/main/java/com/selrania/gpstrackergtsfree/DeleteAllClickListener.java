/*
 * Click handler for the delete-all button that puts the stored passcode in front of the
 * confirmation dialog.
 */
package com.selrania.gpstrackergtsfree;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class DeleteAllClickListener implements View.OnClickListener {
	final LocationDataFragment fragment;
	
	DeleteAllClickListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		String passCode = preferences.getString("PassCode", "");
		// An empty or absent PassCode setting goes straight to the confirmation. Otherwise the
		// passcode prompt opens, and PassCodeOkListener must match the entry before the same
		// confirmation appears.
		if (passCode.equals("")) {
			fragment.showDeleteAllDialog();
		} else {
			fragment.showPassCodeDialog();
		}
	}
}
