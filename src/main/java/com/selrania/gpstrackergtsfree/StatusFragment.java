/*
 * onCreateView binds the seven labels and fills them at once through refreshStatus, which can be
 * called again later to redraw them. Each refresh opens its own LocationDatabase and reads three
 * counts, the newest row and the newest sent time. It then closes every cursor and finally the
 * database.
 */
package com.selrania.gpstrackergtsfree;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;

/**
 * Home page: position counts, the latest stored position and the time of the last upload.
 */
public class StatusFragment extends Fragment {

	DateFormatter dateFormatter = new DateFormatter();
	TextView totalView;
	TextView sentView;
	TextView notSentView;
	TextView latitudeView;
	TextView longitudeView;
	TextView dateView;
	TextView lastSentView;

	/**
	 * Reads the first column of the first row and closes the cursor; null when there is no row.
	 */
	private static String firstValue(Cursor cursor) {
		// Closing the cursor here lets each count query be passed inline, with no local variable
		// left to close later.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	public void refreshStatus() {
		LocationDatabase locDb = new LocationDatabase(getActivity());
		locDb.open();
		// Each of the three count cursors is closed inside firstValue, so these lines leave
		// nothing open.
		totalView.setText(getString(R.string.number_of_positions_) + firstValue(locDb.countGpsLocations()));
		sentView.setText(getString(R.string.positions_sent_to_server_) + firstValue(locDb.countSentToOts()));
		notSentView.setText(getString(R.string.positions_not_sent_to_server) + firstValue(locDb.countUnsentToOts()));
		Cursor latest = locDb.queryLatestLocation();
		// With no stored row, the latitude label gets the no-location text and the other two
		// labels are cleared, so values from an earlier refresh don't linger.
		if (latest.moveToFirst()) {
			latitudeView.setText(getString(R.string.latitude_) + latest.getString(1));
			longitudeView.setText(getString(R.string.longitude_) + latest.getString(2));
			// Column 9 is parsed as epoch milliseconds and shown as yyyy-MM-dd HH:mm:ss in the
			// device's time zone.
			dateView.setText(getString(R.string.date_) + dateFormatter.format(Long.valueOf(latest.getString(9))));
		} else {
			latitudeView.setText(R.string.no_location_found_please_try_later);
			longitudeView.setText("");
			dateView.setText("");
		}
		latest.close();
		// null means there is no row at all. Both null and empty text clear the label, because
		// Long.valueOf would throw on either.
		String lastSent = firstValue(locDb.queryLatestSentTime());
		// Unsent rows hold an empty sent time.
		if (lastSent != null && !lastSent.equals("")) {
			lastSentView.setText(getString(R.string.last_sent_to_server_) + dateFormatter.format(Long.valueOf(lastSent)));
		} else {
			lastSentView.setText("");
		}
		// Closed only after every cursor above, since they read through this open database.
		locDb.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_main_status, null);
		totalView = (TextView) v.findViewById(R.id.lblTotal);
		sentView = (TextView) v.findViewById(R.id.lblSent);
		notSentView = (TextView) v.findViewById(R.id.lblNotSent);
		latitudeView = (TextView) v.findViewById(R.id.lblLatitude);
		longitudeView = (TextView) v.findViewById(R.id.lblLongitude);
		dateView = (TextView) v.findViewById(R.id.lblDate);
		lastSentView = (TextView) v.findViewById(R.id.lblLastSent);
		// Must come after the findViewById calls, because refreshStatus writes into these fields.
		refreshStatus();
		return v;
	}
}
