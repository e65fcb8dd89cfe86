/*
 * Uploads locations that are kept in the local database but not yet sent to an OpenGTS server,
 * whenever this receiver gets a broadcast and the user's preferences allow it. onReceive reads the
 * active network and the upload preferences, stores the network info in a field, and then decides
 * from the network type, the pending count and the Wi-Fi-only and SSID settings whether to call
 * sendPendingLocations. sendPendingLocations reads the server settings, passes each unsent row to
 * OpenGtsSender, and then uses the stored network info to decide whether to run the upload trigger
 * and which notification text to show. Because of that, onReceive must set networkInfo before
 * sendPendingLocations runs on the same instance.
 */
package com.selrania.gpstrackergtsfree.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.opengts.OpenGtsSender;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.Notifier;
import com.selrania.gpstrackergtsfree.utilities.UploadTrigger;

/**
 * This class is responsible for processing receiver for wifi events.
 *   
 */
public class WifiReceiver extends BroadcastReceiver {
	
	String tag = "WifiReceiver";
	/**
	 * Assigned in onReceive and read later by sendPendingLocations to tell Wi-Fi from other
	 * networks, so it holds the network seen by the most recent broadcast.
	 */
	NetworkInfo networkInfo;

	/**
	 * Method used to determine if connected to network with some name. 
	 * The match uses contains operator so could be partial name
	 * @param context Context for Android application
	 * @param ssidString Wireless network name (SSID)
	 * @return True if connected to network with name ssidString
	 */
	private boolean isOnNetworkNamed(Context context, String ssidString) {
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		boolean result = false;
		try {
			// The match is a substring test, so a setting of "Home" also matches an SSID such as
			// "HomeNet". If anything in the lookup throws, the exception is logged and the result
			// stays false.
			result = wifiInfo.getSSID().contains(ssidString);
		}
		catch (Exception e) {
			AppLogger.log(tag, "Exception " + e.getMessage(), context, true);
		}
		return result;
	}

	/**
	 * Returns number of unsent locations to OTS server
	 * @param context Context for Android application
	 * @return Number of unsent positions
	 */
	public Integer getPendingLocationCount(Context context) {
		
		// Get database object and open it
		LocationDatabase locationDatabase = new LocationDatabase(context);
		locationDatabase.open();

		// Get count of not sent locations
		Cursor cursor = locationDatabase.countUnsentToOts();
		// The count query returns one row whose first column holds the count as text, and that
		// text is parsed below.
		cursor.moveToFirst();
		Integer rows = 0;
		if (cursor != null) {
			try
			{
				// If the text does not parse, the exception is logged and the method returns 0.
				if (Integer.valueOf(cursor.getString(0)) > 0) {
					rows = Integer.valueOf(cursor.getString(0));
					cursor.close();
					locationDatabase.close();
				}
				else {
					rows = 0;
					cursor.close();
					locationDatabase.close();
				}   	
			}
			catch (Exception e) {
				AppLogger.log(tag, "Exception " + e.getMessage(), context, true);
			}
		}
		return rows;
	}

	/**
	 * Sends all pending locations in Android application database to the Open GTS server.
	 * Parameters are taken from application state.
	 * @param context Context for Android application
	 */
	public void sendPendingLocations(Context context) {

		// One Location object is reused for every row. Each pass sets latitude, longitude,
		// accuracy, altitude, bearing, speed and time again before sending, so these fields never
		// carry a value over from the previous row.
		Location location = new Location("");
		SharedPreferences sharedPreferences;
		String openGTSServer;
		String openGTSServerUsername;
		String openGTSServerPath;
		String openGTSdeviceId;
		Integer openGTSServerPort;
		Boolean flagSSL;
		Boolean flagAllCert;

		// Get settings from Shared Preferences
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		openGTSServer = sharedPreferences.getString("OpenGTSServer", "");
		openGTSServerUsername = sharedPreferences.getString("OpenGTSServerUsername", "");
		flagSSL = sharedPreferences.getBoolean("UseSSL", false);
		flagAllCert = sharedPreferences.getBoolean("UseSSLAllCert", false);
		AppLogger.log(tag, "Server address " + openGTSServer, context, false);
		// The port is stored as a string and defaults to "8080" when unset. A non-numeric value
		// makes parseInt throw, and that exception reaches the catch block in onReceive.
		openGTSServerPort = Integer.parseInt(sharedPreferences.getString("OpenGTSServerPort", "8080"));
		AppLogger.log(tag, "Server port " + Integer.toString(openGTSServerPort), context, false);
		openGTSServerPath = sharedPreferences.getString("OpenGTSServerPath", "");
		AppLogger.log(tag, "Server path " + openGTSServerPath, context, false);
		openGTSdeviceId = sharedPreferences.getString("OpenGTSServerdeviceId", "");
		AppLogger.log(tag, "Device id " + openGTSdeviceId, context, false);

		// Get database object and open it
		OpenGtsSender sender = new OpenGtsSender();
		LocationDatabase locationDatabase = new LocationDatabase(context);		
		locationDatabase.open();
		int i;

		// Get all unsent locations and send them to OTS server
		Cursor cursor = locationDatabase.queryUnsent();
		if( cursor != null) {
			cursor.moveToFirst();
			// The row count, together with moveToNext at the end of each pass, makes the loop
			// visit each returned row once.
			int rows = cursor.getCount();

			for (i = 0; i < rows; i++) {
				String rowId;
				String unitCode;
				// Column positions must match the order returned by queryUnsent: 0 row id, 1
				// latitude, 2 longitude, 3 accuracy, 4 altitude, 5 bearing, 6 speed, 9 time, 18
				// unit code, 20 activity.
				rowId = cursor.getString(0);
				unitCode = cursor.getString(18);
				// Values are read as text and parsed here, outside the inner try. A value that
				// does not parse throws out of the loop and out of this method.
				location.setLatitude(Double.valueOf(cursor.getString(1)));
				location.setLongitude(Double.valueOf(cursor.getString(2)));
				location.setAccuracy(Float.valueOf(cursor.getString(3)));
				location.setAltitude(Double.valueOf(cursor.getString(4)));
				location.setBearing(Float.valueOf(cursor.getString(5)));
				location.setSpeed(Float.valueOf(cursor.getString(6)));
				location.setTime(Long.valueOf(cursor.getString(9)));
				String activity = cursor.getString(20);

				// A failure while sending one row is logged and the loop goes on to the next row.
				// The row id and unit code are passed to the sender along with the location.
				try {
					AppLogger.log(tag, "Send location to GTS server", context, false);
					sender.send(location, openGTSServer, openGTSServerPort, openGTSServerPath, 
							openGTSdeviceId, openGTSServerUsername, rowId, context,
							flagSSL, flagAllCert, unitCode, activity);
				}
				catch (Exception e) {
					AppLogger.log(tag, "Exception " + e.getMessage(), context, true);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		locationDatabase.close();
		
		// On WiFi, run the upload trigger
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			UploadTrigger triggerUpload = new UploadTrigger();
			triggerUpload.trigger(context);
		}

		// Notify user about data upload
		Notifier notifier = new Notifier();
		// The notification is shown after the loop whether or not the individual sends succeeded;
		// only its second text depends on the network type.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			notifier.showNotification(context, context.getString(R.string.uploaded_positions_to_server),
					context.getString(R.string.uploaded_positions_using_wifi));
		else
			notifier.showNotification(context, context.getString(R.string.uploaded_positions_to_server),
					context.getString(R.string.uploaded_positions_using_mobile_data_network));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		SharedPreferences sharedPreferences;
		Boolean flagOnlyWhenOnWiFi;
		Boolean flagUploadDataToGTSServer;
		String onlyWhenOnWiFiSSID = "";
		ConnectivityManager connectivityManager;
		WifiManager wifiManager; 
		WifiInfo wifiInfo;

		// Get network info objects
		connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, and that case is handled by the check below.
		networkInfo = connectivityManager.getActiveNetworkInfo();
		wifiManager = (WifiManager) 
				context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo(); 

		// Read application parameters 
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty SSID setting means that any Wi-Fi network qualifies when Wi-Fi-only uploading
		// is on.
		onlyWhenOnWiFiSSID = sharedPreferences.getString("OnlyWhenOnWiFiName", "");
		flagOnlyWhenOnWiFi = sharedPreferences.getBoolean("UploadDataToGTSOnWiFi", false);
		flagUploadDataToGTSServer = sharedPreferences.getBoolean("UploadDataToGTS", false);
		try {
			// As an example, with uploading on, Wi-Fi-only on, SSID "Home", the device on Wi-Fi
			// "Office" and 3 pending rows, isOnNetworkNamed returns false and nothing is sent. On
			// a mobile network with Wi-Fi-only on, nothing is sent either.
			if (flagUploadDataToGTSServer == true) {
				if (networkInfo != null && networkInfo.isConnected()) {
					AppLogger.log(tag, "Connected to some network", context, false);

					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						AppLogger.log(tag, "Have Wifi Connection SSID " + wifiInfo.getSSID(), context, false);
						AppLogger.log(tag, "WiFi Settings SSID " + onlyWhenOnWiFiSSID, context, false);
						// The pending count is checked first, so no server settings are read and
						// no notification is shown when nothing is waiting.
						if (getPendingLocationCount(context) > 0) {
							if (flagOnlyWhenOnWiFi) {
								if ((!onlyWhenOnWiFiSSID.equals(""))) {
									AppLogger.log(tag, "Send on dedicated WiFi", context, false);
									if (isOnNetworkNamed(context, onlyWhenOnWiFiSSID)) {
										sendPendingLocations(context);
										// The number logged comes from a fresh call to
										// getPendingLocationCount made after the upload.
										AppLogger.log(tag, "Sent " + getPendingLocationCount(context) + " locations to server", context, false);
									}
								}
								else {
									AppLogger.log(tag, "Send on all WiFi networks", context, false);
									sendPendingLocations(context); 
									AppLogger.log(tag, "Sent " + getPendingLocationCount(context) + " locations to server", context, false);
								}
							}
							else {
								AppLogger.log(tag, "Send on all networks (Mobile or WiFi)", context, false);
								sendPendingLocations(context);
								AppLogger.log(tag, "Sent " + getPendingLocationCount(context) + " locations to server", context, false); 
							}
						}
						else
							AppLogger.log(tag, "No locations to send", context, false);
					}
					else {
						AppLogger.log(tag, "Connected but not on WiFi", context, false);
						// On a non-Wi-Fi connection, sending happens only when the Wi-Fi-only
						// preference is off.
						if (getPendingLocationCount(context) > 0) {
							if (!flagOnlyWhenOnWiFi) {
								AppLogger.log(tag, "Send on mobile networks", context, false);
								sendPendingLocations(context);
								AppLogger.log(tag, "Sent " + getPendingLocationCount(context) + " locations to server", context, false); 
							}
						}
						else
							AppLogger.log(tag, "No locations to send", context, false);
					}
				}
				else
					AppLogger.log(tag, "Not connected to any network", context, false);
			}
			else
				AppLogger.log(tag, "Do not send position to server", context, false);
		}
		catch (Exception e) {
			// Any exception from the decision or the upload path ends up here and is logged. The
			// broadcast then finishes without sending anything further.
			AppLogger.log(tag, "Exception " + e.getMessage(), context, false);
		}
	}

}
