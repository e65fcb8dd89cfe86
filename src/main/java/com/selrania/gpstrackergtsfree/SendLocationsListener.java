/*
 * Positive-button handler for the send confirmation: it starts an upload only when there is
 * something to send and both the server address and the upload setting allow it.
 */
package com.selrania.gpstrackergtsfree;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

class SendLocationsListener implements DialogInterface.OnClickListener {
	final LocationDataFragment fragment;
	
	SendLocationsListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		String ip = preferences.getString("OpenGTSServer", "");
		Boolean uploadData = preferences.getBoolean("UploadDataToGTS",false);
		
		int counter = fragment.wifiReceiver.getPendingLocationCount(fragment.getActivity());
		// All three must hold: a pending count above 0, an address accepted by
		// isValidServerAddress, and UploadDataToGTS switched on. Any failure shows the same
		// no-locations toast.
		if (counter > 0 && fragment.timeHelper.isValidServerAddress(ip) && uploadData) {
			// execute returns at once, so the refresh and bar reset below run while the task may
			// still be uploading.
			fragment.new SendLocationsTask().execute();
			fragment.refreshList();
			fragment.progressBar.setProgress(0);
		} else {
			Toast toast = Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.no_locations_to_send_to_server),Toast.LENGTH_LONG);		
			toast.show();
		}
	}
}
