/*
 * Shows a per-day summary of stored locations and offers three actions on it: delete everything,
 * delete rows older than the configured day count, and upload unsent rows to an OpenGTS server.
 * onCreateView wires each button to a listener class that opens a confirmation dialog built here.
 * The dialog's positive listener does the database work and calls refreshList to rebuild the list.
 * The DataNrDays setting, default 3, sets both the summary window and the deletion cutoff, and
 * uploads run in SendLocationsTask off the UI thread while reporting to progressBar.
 */
package com.selrania.gpstrackergtsfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selrania.gpstrackergtsfree.opengts.OpenGtsSender;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;
import com.selrania.gpstrackergtsfree.wifi.WifiReceiver;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class LocationDataFragment extends Fragment {

	/**
	 * Shared with the listener classes, which use it for the day cutoff and for checking the
	 * server address.
	 */
	DateFormatter timeHelper = new DateFormatter();
	String tag = "LocationDataFragment";
	ListView locationList;
	LocationAdapter adapter;
	/**
	 * Raw list of LocationData rows behind adapter; refreshList replaces it with a newly loaded
	 * list rather than editing it in place.
	 */
	ArrayList locations;
	/**
	 * SendLocationsListener asks it for the pending location count before it allows an upload.
	 */
	WifiReceiver wifiReceiver = new WifiReceiver();
	ProgressBar progressBar;
	
	/**
	 * Builds one LocationData for each row of the daily summary covering the last DataNrDays days,
	 * opening and closing its own database connection. Column 0 goes through formatDate, and
	 * columns 1 to 3 become the total, sent and not-sent lines, each prefixed with its label
	 * string. A null cursor yields an empty list.
	 */
	private ArrayList loadLocations() {
		ArrayList allData = new ArrayList();
		LocationDatabase locDb = new LocationDatabase(getActivity());
		locDb.open();
		// The setting is negated as text, so "3" becomes "-3" and then -3. DataNrDays must hold
		// plain digits, or Integer.valueOf throws NumberFormatException.
		String nofDays = "-" + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("DataNrDays", "3");
		String date;
		
		Cursor c = locDb.queryDailySummary(timeHelper.getEpochDaysAgo(Integer.valueOf(nofDays)));
		if (c != null) {
			// The loop runs by getCount, not by what moveToFirst returns, so an empty cursor adds
			// no rows.
			c.moveToFirst();
			for (int i=0; i < c.getCount(); i++) {
				LocationData data = new LocationData();
				date = timeHelper.formatDate(c.getString(0));
				data.setDate(date);
				data.setTotal(getActivity().getString(R.string.number_of_positions_)+c.getString(1));
				data.setSent(getActivity().getString(R.string.positions_sent_to_server_)+c.getString(2));
				data.setNotSent(getActivity().getString(R.string.positions_not_sent_to_server)+c.getString(3));
				allData.add(data);
				c.moveToNext();
			}
			c.close();
		}
		locDb.close();
		return allData;
		
	}

	/**
	 * Shown instead of the delete-all confirmation when a passcode is set. PassCodeOkListener
	 * compares the entry and calls showDeleteAllDialog on a match.
	 */
	public void showPassCodeDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.settings_code);
		alert.setMessage(R.string.fill_in_passcode);
		alert.setIcon(R.drawable.ic_code);

		final EditText passCodeField = new EditText(getActivity());
		// Number input makes the keyboard offer digits, but the entry is still compared to the
		// stored PassCode as a string.
		passCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(passCodeField);

		alert.setPositiveButton(R.string.ok, new PassCodeOkListener(this, passCodeField));

		alert.setNegativeButton(R.string.cancel, new HideKeyboardCancelListener(this));
		// The keyboard is forced up before the dialog shows, and each button's listener toggles it
		// again when pressed.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		alert.show();
	}

	/**
	 * Title and message end with the day count plus a singular or plural unit, e.g. "1" with _day
	 * and "7" with _days. DeleteOlderThanListener reads the same setting again when the dialog is
	 * confirmed.
	 */
	public void showDeleteOlderThanDialog() {
		String nofDaysString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("DataNrDays", "3");
		String message;

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		if (nofDaysString.equals("1")) {
			message = nofDaysString + getActivity().getString(R.string._day);
		} else {
			message = nofDaysString + getActivity().getString(R.string._days);
		}
		alert.setTitle(getString(R.string.confirm_delete_location_data_older_than_)+message);
		alert.setMessage(getString(R.string.are_you_sure_you_want_to_delete_older_location_data_than_) + message);
		alert.setIcon(R.drawable.ic_remove);

		alert.setPositiveButton(R.string.yes, new DeleteOlderThanListener(this));
		alert.setNegativeButton(R.string.no, new CancelDeleteOlderThanListener(this));
		alert.show();
	}

	/**
	 * Used directly when no passcode is set, and as the second step after a correct passcode.
	 */
	public void showDeleteAllDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.confirm_delete_location_data);
		alert.setMessage(R.string.are_you_sure_you_want_delete_local_location_data);
		alert.setIcon(R.drawable.ic_remove);

		alert.setPositiveButton(R.string.yes, new ClearLocationsListener(this));
		alert.setNegativeButton(R.string.no, new CancelDeleteAllListener(this));
		alert.show();
	}

	/**
	 * SendLocationsListener checks the pending count, the server address and the upload setting
	 * before it starts SendLocationsTask.
	 */
	public void showSendDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.are_you_sure_you_want_to_send_locations_to_server);
		alert.setMessage(R.string.are_you_sure_you_want_to_send_locations_to_server_will_use_any_connected_network_);
		alert.setIcon(R.drawable.ic_help);

		alert.setPositiveButton(R.string.yes, new SendLocationsListener(this));
		alert.setNegativeButton(R.string.no, new CancelSendListener(this));
		alert.show();
	}
	
	/**
	 * Empties and detaches the old list, reloads from the database and attaches a new adapter. It
	 * needs locations and locationList, which onCreateView sets.
	 */
	public void refreshList() {
		locations.clear();
		locationList.setAdapter(null);
		locations = loadLocations();
		adapter = new LocationAdapter(getActivity(), locations);
		locationList.setAdapter(adapter);
	}
	

	/**
	 * Uploads every unsent row in the background. The three overrides delegate to the named
	 * methods, so the UI-thread callbacks only touch progressBar.
	 */
	class SendLocationsTask extends AsyncTask<Void, Integer, String> {

		/**
		 * Reads the OpenGTS connection settings, then walks queryUnsent row by row, copying
		 * columns by position into one Location and passing it to OpenGtsSender.send with column 0
		 * as locationId. The positions must match queryUnsent: 1 latitude, 2 longitude, 3
		 * accuracy, 4 altitude, 5 bearing, 6 speed, 9 time, and 18 and 20 passed as unitCode and
		 * activity. Both exits return null.
		 */
		protected String sendLocations(Void... params) {
			String locationId;
			String unitCode;
			String speedRaw;
			// One Location instance is reused and overwritten field by field on each pass.
			Location lastLocation = new Location("");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String toastText;
			Double progressUpdate;
			Double progressIncrease;

			String ip = preferences.getString("OpenGTSServer", "");
			String username = preferences.getString("OpenGTSServerUsername", "");
			Boolean useSSL = preferences.getBoolean("UseSSL",false);
			Boolean useSSLAllCert = preferences.getBoolean("UseSSLAllCert",false);
			toastText = "Server address "+ip;
			AppLogger.log(tag, toastText, getActivity(),false);
			// An empty or non-numeric port ends the task here, before the database is opened, and
			// every row stays unsent.
			Integer port;
			try {
				port = Integer.parseInt(preferences.getString("OpenGTSServerPort", ""));
			} catch (NumberFormatException ex) {
				AppLogger.log(tag, "Exeption " + ex.getMessage(), getActivity(),true);
				return null;
			}
			toastText = "Server port "+Integer.toString(port);
			AppLogger.log(tag, toastText, getActivity(),false);
			String path = preferences.getString("OpenGTSServerPath", "");
			toastText = "Server path "+path;
			AppLogger.log(tag, toastText, getActivity(),false);

			String deviceId = preferences.getString("OpenGTSServerdeviceId", "");
			toastText = "Device id "+deviceId;
			AppLogger.log(tag, toastText, getActivity(),false);
			OpenGtsSender sender = new OpenGtsSender();
			LocationDatabase locDb = new LocationDatabase(getActivity());
			locDb.open();
			Cursor c = locDb.queryUnsent();
			if (c != null) {
				c.moveToFirst();
				// Progress per row is 100 divided by the row count, e.g. 4 rows publish 25, 50, 75
				// and 100. With 0 rows the step is Infinity, but the loop never runs.
				progressIncrease = Double.valueOf(100) / Double.valueOf(c.getCount());
				progressUpdate = progressIncrease;
				for (int i = 0; i < c.getCount(); i++) {
					locationId = c.getString(0);
					// Double.valueOf and Float.valueOf throw on a null or non-numeric column;
					// these parses sit outside the try below, so such a throw ends the task.
					lastLocation.setLatitude(Double.valueOf(c.getString(1)));
					lastLocation.setLongitude(Double.valueOf(c.getString(2)));
					lastLocation.setAccuracy(Float.valueOf(c.getString(3)));
					lastLocation.setAltitude(Double.valueOf(c.getString(4)));
					lastLocation.setBearing(Float.valueOf(c.getString(5)));
					speedRaw = c.getString(6);
					lastLocation.setSpeed(Float.valueOf(speedRaw));
					lastLocation.setTime(Long.valueOf(c.getString(9)));
					unitCode = c.getString(18);
					String activity = c.getString(20);

					// A failing send is logged and the loop moves on, so one row's error does not
					// stop the others and progress still advances.
					try {
						AppLogger.log(tag, "Send location to GTS server", getActivity(),false);
						
						sender.send(lastLocation, ip, port, path, deviceId, username, locationId, getActivity(), useSSL, useSSLAllCert, unitCode, activity);
						
					} catch (Exception ex) {
						AppLogger.log(tag, "Exeption " + ex.getMessage(), getActivity(),true);
						ex.printStackTrace();
					}
					publishProgress(progressUpdate.intValue());
					progressUpdate = progressUpdate + progressIncrease;
					c.moveToNext();
				}
				c.close();
			}
			locDb.close();
			return null;
		}

		/**
		 * Runs on the UI thread once the upload ends and resets the bar; the result is always null
		 * and is not read.
		 */
		protected void onSendComplete(String result) {
			progressBar.setProgress(0);
		}

		/**
		 * Receives the whole-number values published by sendLocations, from about 0 up to 100.
		 */
		protected void updateProgress(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(Void... params) {
			return sendLocations(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onSendComplete(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_main_locationdata, null);
		Button deleteAllButton = (Button)v.findViewById(R.id.btn_DelAll);
		Button sendButton = (Button)v.findViewById(R.id.btn_SendPosToServer);
		Button deleteOlderThanButton = (Button)v.findViewById(R.id.btn_DeleteOlderThan);
		progressBar = (ProgressBar)v.findViewById(R.id.pgbar);
		locationList = (ListView)v.findViewById(R.id.lvDevices);
		// The summary is loaded on the UI thread while the view is being created.
		locations = loadLocations();
		adapter = new LocationAdapter(getActivity(), locations);
		locationList.setAdapter(adapter);
		
		// Each listener holds this fragment and calls back into its dialog methods or fields.
		deleteAllButton.setOnClickListener(new DeleteAllClickListener(this));
		deleteOlderThanButton.setOnClickListener(new DeleteOlderThanClickListener(this));
		sendButton.setOnClickListener(new SendClickListener(this));
		
		return v;
	}
	
}
