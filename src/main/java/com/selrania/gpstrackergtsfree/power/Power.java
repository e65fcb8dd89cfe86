/*
 * Tracks whether the device is on external power: on power-connected and power-disconnected
 * broadcasts it stores "Yes" or "No" under "ConnectedToPower" in the private "pref" preferences
 * and logs the change.
 */
package com.selrania.gpstrackergtsfree.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

public class Power extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();      
		SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(action.equals(Intent.ACTION_POWER_CONNECTED)){
			editor.putString("ConnectedToPower", "Yes");
			AppLogger.log("Power","Device connected to power", context, false);
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			editor.putString("ConnectedToPower", "No");
			AppLogger.log("Power","Device not connected to power", context, false);
		}
		
		// For any other action the editor holds no changes, so this commit leaves the stored value
		// untouched.
		editor.commit();
	}
	

}
