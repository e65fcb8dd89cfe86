/*
 * Shows the app log and the debug-logging state, with buttons to read, send and clear the log.
 * Reading runs in ReadLogTask, which loads the log file off the UI thread and puts the text into
 * logText. Clearing goes through a confirmation dialog whose ClearLogListener empties the log via
 * logger and then calls updateDebugInfo. logger, logText and tag are shared with those listener
 * classes.
 */
package com.selrania.gpstrackergtsfree;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LoggingFragment extends Fragment {

	Button readLogButton;
	EditText logText;
	Button deleteLogButton;
	Button sendLogButton;
	TextView debugValueView;
	TextView logSizeView;
	String tag = "LoggingFragment";
	AppLogger logger = new AppLogger();
	ProgressBar progressBar;
	
	/**
	 * Reads GPSTrackerGTS/app.log on external storage in two passes. The first pass counts lines
	 * to size the progress steps; the second appends each line plus a newline and publishes
	 * progress.
	 */
	class ReadLogTask extends AsyncTask<Void, Integer, String> {

		protected String readLog(Void... params) {
			String text = "";
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, "GPSTrackerGTS");
			File file = new File(dir + "/app.log");
			// A missing file leaves "No file found" as the result, because the FileReader below
			// then throws and the catch keeps text as it is.
			if (!file.exists()) {
				text = "No file found";
			}
			int counter = 0;
			BufferedReader br = null;
			String line;

			try {
				br = new BufferedReader(new FileReader(file));
				while ((line = br.readLine()) != null) {
					counter ++;
				}
				br.close();
				// The step per line is 100 over the line count, e.g. 200 lines give 0.5, so the
				// bar moves every second line. An empty file gives Infinity, but the second loop
				// adds nothing and the result is empty.
				Double progressUpdate = Double.valueOf(100) / Double.valueOf(counter);
				Double progress = progressUpdate;

				br = new BufferedReader(new FileReader(file));

				while ((line = br.readLine()) != null) {
					publishProgress(progress.intValue());
					progress = progress + progressUpdate;
					text += line + '\n';
				}

			} catch (Exception e) {
				// On any read error the text gathered so far is still returned.
				e.printStackTrace();
			} finally {
				// Closes the second reader, or the first one if the failure came before the file
				// was reopened.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return text;
		}

		/**
		 * Runs on the UI thread, replacing the shown text and resetting the bar.
		 */
		protected void onReadComplete(String result) {
			logText.setText(result);
			progressBar.setProgress(0);
		}

		protected void updateProgress(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(Void... params) {
			return readLog(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onReadComplete(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}
	}

	public void showClearLogDialog() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.confirm_delete_file);
		alert.setMessage(R.string.are_you_sure_you_want_delete_file);
		alert.setIcon(R.drawable.ic_remove);

		alert.setPositiveButton(R.string.yes, new ClearLogListener(this));

		alert.setNegativeButton(R.string.no, new CancelDeleteLogListener(this));

		alert.show();
	}
	
	/**
	 * Sets the debug label from the DebugLogging setting, which defaults to off, and the size
	 * label from logger.getLogSize with a kb suffix. ClearLogListener calls it after clearing so
	 * that the size updates.
	 */
	public void updateDebugInfo() {
		boolean debug = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("DebugLogging", false);
		if (debug) {
			debugValueView.setText(R.string.on);
		} else {
			debugValueView.setText(R.string.off);
		}
		logSizeView.setText(logger.getLogSize()+" kb");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_main_logging, null);
		readLogButton = (Button)v.findViewById(R.id.btnReadLog);
		logText = (EditText)v.findViewById(R.id.etCommand);
		deleteLogButton = (Button)v.findViewById(R.id.btnDelLog);
		sendLogButton = (Button)v.findViewById(R.id.btn_SendLog);
		debugValueView = (TextView)v.findViewById(R.id.lblDebugValue);
		logSizeView = (TextView)v.findViewById(R.id.lblDebugSizeValue);
		progressBar = (ProgressBar)v.findViewById(R.id.PB);

		// Fills both labels when the view is created, before any button has been pressed.
		updateDebugInfo();

		readLogButton.setOnClickListener(new ReadLogClickListener(this));
		sendLogButton.setOnClickListener(new SendLogClickListener(this));
		deleteLogButton.setOnClickListener(new DeleteLogClickListener(this));

		return v;
	}

}
