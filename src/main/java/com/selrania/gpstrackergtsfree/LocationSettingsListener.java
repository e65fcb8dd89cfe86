/*
 * Dialog button handler that starts the system location-source settings screen from the context
 * given at construction, whichever dialog button it is attached to, so the user can switch
 * location providers on.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {
	
	final GPSTracker tracker;
	
	private final Context context;
	LocationSettingsListener(GPSTracker tracker, final Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) 
	{
    	final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	context.startActivity(intent);
	}

}
