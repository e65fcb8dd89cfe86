/*
 * Confirm handler for deleting every stored location: it opens the location database, removes all
 * rows through deleteAll and closes it, then rebuilds the fragment's daily summary list.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;

class ClearLocationsListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	ClearLocationsListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		LocationDatabase locDb = new LocationDatabase(fragment.getActivity());
		locDb.open();
		locDb.deleteAll();
		locDb.close();
		fragment.refreshList();
	}
}
