/*
 * Starts and stops periodic activity-recognition updates through Google Play services. startScan
 * creates the client and connects asynchronously; once connected, onConnected registers a
 * PendingIntent so ActivityRecognitionIntentService receives results about every 60000 ms.
 * stopScan unregisters that PendingIntent and disconnects. Client and PendingIntent are static, so
 * they are shared by every instance, and stopScan acts on whatever the latest startScan and
 * connection created.
 */
package com.selrania.gpstrackergtsfree.motion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

public class ActivityRecognitionScanner implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private static ActivityRecognitionClient client;
	private String tag = getClass().getSimpleName();
	private Context context;
	private static PendingIntent pendingIntent;
	
	public ActivityRecognitionScanner(Context context) {
		this.context = context;
	}	

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		// Create the PendingIntent to be used to make the request
		Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated connections reuse one
		// PendingIntent, the same one stopScan removes.
		pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		client.requestActivityUpdates(60000L, pendingIntent);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		AppLogger.log(tag, "onConnectionFailed", context, false);
		
	}
	
	public void startScan(){		
		client = new ActivityRecognitionClient(context, this, this);
		client.connect();
		AppLogger.log(tag, "startActivityRecognitionScan", context, false);
		}
	
	public void stopScan(){
		try {
			client.removeActivityUpdates(pendingIntent);
			client.disconnect();
			AppLogger.log(tag, "stopActivityRecognitionScan", context, false);
		}
		catch (Exception e) {
			SharedPreferences prefs = context.getSharedPreferences("Motion", Context.MODE_PRIVATE);
		      SharedPreferences.Editor editor = prefs.edit();
		      editor.putInt("ReturnInt", 99);
		      editor.putInt("Prob", 100);
		      editor.commit();
			AppLogger.log(tag, "Exception "+ e.getMessage(), context, true);
		}
	}

}
