/*
 * onCreate opens the location database for one query, then closes the cursor and the database
 * before returning, on both branches. With no stored row the WebView stays blank and only a toast
 * is shown.
 */
package com.selrania.gpstrackergtsfree;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;

/**
 * Shows the latest stored position on an OpenStreetMap page, centred on it and marked.
 */
public class MapActivity extends Activity {

	WebView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		mapView = (WebView) findViewById(R.id.webViewMap);
		LocationDatabase locDb = new LocationDatabase(this);
		locDb.open();
		Cursor latest = locDb.queryLatestLocation();
		if (latest.moveToFirst()) {
			// Columns 1 and 2 are read as text and go into the URL unchanged, serving both as the
			// marker and as the map centre.
			String latitude = latest.getString(1);
			String longitude = latest.getString(2);
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.loadUrl("https://www.openstreetmap.org/?mlat=" + latitude + "&mlon=" + longitude
					+ "#map=16/" + latitude + "/" + longitude);
		} else {
			Toast.makeText(this, R.string.no_location_found_please_try_later, Toast.LENGTH_LONG).show();
		}
		latest.close();
		locDb.close();
	}
}
