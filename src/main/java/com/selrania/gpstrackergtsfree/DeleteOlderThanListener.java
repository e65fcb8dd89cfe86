/*
 * Confirm handler that removes location rows older than the configured number of days, then
 * reloads the summary list.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;

class DeleteOlderThanListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	DeleteOlderThanListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		String nofDaysString = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("DataNrDays", "3");
		// The day count is negated as text, so the default "3" becomes -3 for getEpochDaysAgo.
		// DataNrDays must hold plain digits, or Integer.valueOf throws NumberFormatException.
		String nofDaysMinus = "-" + nofDaysString;
		Long epochNofDaysBack = fragment.timeHelper.getEpochDaysAgo(Integer.valueOf(nofDaysMinus));
		LocationDatabase locDb = new LocationDatabase(fragment.getActivity());
		locDb.open();
		locDb.deleteOlderThan(epochNofDaysBack);
		locDb.close();
		fragment.refreshList();
	}
}
