/*
 * Builds the About page from the package manager: the name from the application label and the
 * version line from the package's versionName. If the package lookup fails, the version line is
 * left as the layout has it.
 */
package com.selrania.gpstrackergtsfree;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

/**
 * Shows the application's name and version as the package manager has them.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, because the fragment manager attaches the returned view
		// itself.
		View v = inflater.inflate(R.layout.activity_main_about, null);
		PackageManager packageManager = getActivity().getPackageManager();
		((TextView) v.findViewById(R.id.lblAppName)).setText(packageManager.getApplicationLabel(getActivity().getApplicationInfo()));
		try {
			String version = packageManager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			((TextView) v.findViewById(R.id.lblVersion)).setText(getString(R.string.version_) + version);
		} catch (PackageManager.NameNotFoundException e) {
			// The always flag is true, so the failure reaches the log file whatever DebugLogging
			// says, and the page still shows the name.
			AppLogger.log("AboutFragment", "Exeption " + e.getMessage(), getActivity(), true);
		}
		return v;
	}
}
