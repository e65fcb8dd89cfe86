/*
 * Lets the user test an OpenGTS server. When the view is created it reads the server settings from
 * default preferences and wires the Back, Get and Verify buttons. Get calls buildUrl, which reads
 * one fix from GPSTracker and assembles a GET URL holding the device id, an optional account, an
 * event code, an NMEA $GPRMC sentence and the altitude. Verify calls sendData, which runs SendTask
 * in the background to request that URL with short timeouts, advancing the progress bar and
 * showing the reply or a failure text. urlBuilder is the shared state: sendData sends nothing
 * until a buildUrl call with a fix has set it.
 */
package com.selrania.gpstrackergtsfree;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;

/**
 * @file VerifyServerFragment.java
 * @brief Verify OpenGTS server data handling
 * @ingroup GTS
 * @defgroup Verify
 */

/**
 * @class VerifyServerFragment
 * @ingroup Verify
 * @brief Verify OpenGTS server data send class
 */
@SuppressLint("SimpleDateFormat")
public class VerifyServerFragment extends Fragment
{
	String logTag = "VerifyServerFragment";
	/**
	 * Null until buildUrl gets a fix, and sendData treats null as nothing to send. SendTask reads
	 * it when its request starts, so pressing Get again changes what the next Verify sends.
	 */
	Uri.Builder urlBuilder; ///< urlBuilder
	
	/**
	 * Raw AsyncTask: doInBackground, onProgressUpdate and onPostExecute cast the Object values to
	 * String and Integer arrays and forward them to the typed helpers, so sendRequest runs on the
	 * worker thread and the other two on the UI thread.
	 */
	private class SendTask extends AsyncTask
	{
        /**
         * Ignores its arguments and fetches urlBuilder's URL. It returns the body prefixed with
         * the response_ text on HTTP 200 and the failed_to_send_to_server text for other statuses
         * or caught errors; progress goes to 40 before the call, 80 after a response and 100 at
         * the end.
         */
        protected String sendRequest(final String... requests) 
        {
            String result;
            StatusLine statusLine = null;
            HttpResponse response = null;
            final HttpGet get = new HttpGet(urlBuilder.toString());
            final BasicHttpParams params = new BasicHttpParams();
            //Wait for 3 Seconds
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            //Read for 5 Seconds
            HttpConnectionParams.setSoTimeout(params, 5000);
            final HttpClient client = new DefaultHttpClient(params);
            try 
            {
            	publishProgress(new Integer[]{40});
                response = client.execute(get);
                statusLine = response.getStatusLine();
                publishProgress(new Integer[]{80});
            } 
            catch (final ClientProtocolException ex) 
            {
                getString(R.string.failed_to_send_to_server);
	            ex.printStackTrace();
            } 
            catch (final IOException ex) 
            {
                getString(R.string.failed_to_send_to_server);
	            ex.printStackTrace();
            }
            // statusLine stays null when execute threw, which selects the failure text in the else
            // branch.
            if (statusLine != null) 
            {
                final int code = statusLine.getStatusCode();
                if (code == 200) 
                {
                    // The whole body is buffered in memory; if copying fails partway, whatever
                    // bytes arrived are still shown.
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try 
                    {
                        response.getEntity().writeTo(out);
                    } 
                    catch (final IOException ex) 
                    {
    	                getString(R.string.failed_to_send_to_server);
                        ex.printStackTrace();
                    }
                    try 
                    {
                        out.close();
                    } 
                    catch (final IOException ex) 
                    {
    	                getString(R.string.failed_to_send_to_server);
                    	ex.printStackTrace();
                    }
                    // toString decodes with the platform default charset, so a body in another
                    // encoding may show wrong characters.
                    final String resultData = out.toString();
                    final String message = getString(R.string.response_);
                    result = message + resultData;
                } 
                else 
                {
                    try 
                    {
                        // A non-200 body is closed unread so the connection can be released.
                        response.getEntity().getContent().close();
                    } 
                    catch (final IllegalStateException ex) 
                    {
    	                getString(R.string.failed_to_send_to_server);
	                    ex.printStackTrace();
                    } 
                    catch (final IOException ex) 
                    {
    	                getString(R.string.failed_to_send_to_server);
	                    ex.printStackTrace();
                    }
                    try 
                    {
                        // The reason phrase only reaches the stack trace; the user sees the
                        // generic text, so a 404 shows the failure string rather than the phrase.
                        throw new IOException(statusLine.getReasonPhrase());
                    } 
                    catch (final IOException ex) 
                    {
        	            final String message = getString(R.string.failed_to_send_to_server);
    	                ex.printStackTrace();
                        result = message;
                    }
                }
            } 
            else 
            {
                result = getString(R.string.failed_to_send_to_server);
            }
            publishProgress(new Integer[]{100});
            return result;
        }
        
        
        /**
         * Runs on the UI thread after the request and resets the bar to 0 once the text is shown.
         */
        protected void showResult(final String result) 
        {
        	responseField.setText(result);
        	progressBar.setProgress(0);
        }
        
        protected void updateProgress(final Integer... values) 
        {
        	progressBar.setProgress(values[0]);
        }
        
        @Override
        protected Object doInBackground(final Object... params) {
            // The String[] cast holds because sendData passes an empty String array, which Java
            // hands through as the varargs array itself.
            return sendRequest((String[])params);
        }
        
        @Override
        protected void onPostExecute(final Object result) {
            showResult((String)result);
        }
        
        @Override
        protected void onProgressUpdate(final Object... values) {
            // sendRequest only ever publishes Integer arrays, so this cast matches what arrives.
            updateProgress((Integer[])values);
        }
    }
	
	/**
	 * Builds the OpenGTS query from one location fix and the preferences, then stores it in url
	 * and urlBuilder. Without a fix, or on any exception, it logs and returns the previous url,
	 * which is "" before the first success.
	 */
	final String buildUrl() 
    {
        // A new tracker is made per call, and its reading is stored in the location field, where a
        // null marks a failed attempt.
        final GPSTracker gps = new GPSTracker(getActivity());
        try 
        {
	            location = gps.getLocation();
	            if (location == null) 
	            	AppLogger.log(logTag, "Location null", getActivity(), false);
	            gps.stopUsingGPS(); 
	            // Without a fix the previous URL and builder stay, so Verify never sends one without a position.
	            if (location == null)
	            	return url;
	            this.urlBuilder = new Uri.Builder();
	            if (useSsl)
	                urlBuilder.scheme("https");
	            else
	                urlBuilder.scheme("http");
	            // encodedAuthority takes server:port without escaping, whereas authority escapes
	            // the bare server name; with no port the scheme's default applies.
	            if (port != null)
	                urlBuilder.encodedAuthority(server + ":" + port);
	            else
	                urlBuilder.authority(server);
	            if (path != null)
	                urlBuilder.path(path);
	            urlBuilder.appendQueryParameter("id", deviceId);
	            // An empty user name leaves the acct parameter out entirely.
	            if (!username.equals(""))
	                urlBuilder.appendQueryParameter("acct", username);
	            urlBuilder.appendQueryParameter("code", "0xF020");
	            // appendQueryParameter percent-encodes the sentence, so its $, commas and * reach
	            // the server intact.
	            urlBuilder.appendQueryParameter("gprmc", buildGprmcSentence(location));
	            urlBuilder.appendQueryParameter("alt", String.valueOf(location.getAltitude()));
	            urlBuilder.build();
                url = urlBuilder.toString();
	    } 
        catch (final Exception ex) 
        {
        	AppLogger.log(logTag, ("Exeption "+ex.getMessage()), getActivity(), false);
        }
        return url;
    }
	
	
	/**
	 * Turns a non-negative decimal degree value into whole degrees followed by minutes with two
	 * integer digits. For example 48.5 gives degrees 48 and minutes 30.0, so "4830.00000", and
	 * 7.25 gives "715.00000" because degrees are not zero-padded. Callers pass absolute values,
	 * and the hemisphere goes in a separate field.
	 */
	private static String toDegreesMinutes(double coordinate) {
		final int degrees = (int)coordinate;
		final double minutes = (coordinate - degrees) * 60;
		final String degreesMinutesFormat = "00.00000";
		final DecimalFormat f = new DecimalFormat(degreesMinutesFormat, new DecimalFormatSymbols(Locale.US));
		return degrees + f.format(minutes);
	}

	/**
	 * Builds $GPRMC,time,A,lat,N/S,lon,E/W,speed,bearing,date,, and then appends * with the
	 * checksum. The status field is fixed at A, and the two fields after the date stay empty.
	 * Example: latitude -33.5, longitude 151.25 and speed 0 give
	 * "3330.00000,S,15115.00000,E,0.000000".
	 */
	public static String buildGprmcSentence(final Location location) {

		final String TAG = "$GPRMC";
		final String VALID = "A";
		final String FIELD_SEPARATOR = ",";

		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// Decimal format used for speed and bearing
		final String valueFormat = "0.000000";
		final DecimalFormat valueFormatter = new DecimalFormat(valueFormat, symbols);

		StringBuilder sb = new StringBuilder();
		sb.append(TAG).append(FIELD_SEPARATOR);
		sb.append(formatTime(new Date(location.getTime()))).append(FIELD_SEPARATOR);
		sb.append(VALID).append(FIELD_SEPARATOR);

		double latitude = location.getLatitude();
		sb.append(toDegreesMinutes(Math.abs(latitude)));
		sb.append(FIELD_SEPARATOR);
		// Zero latitude counts as N and zero longitude as E.
		sb.append(latitude >= 0 ? "N" : "S");
		sb.append(FIELD_SEPARATOR);

		double longitude = location.getLongitude();
		sb.append(toDegreesMinutes(Math.abs(longitude)));
		sb.append(FIELD_SEPARATOR);
		sb.append(longitude >= 0 ? "E" : "W");
		sb.append(FIELD_SEPARATOR);

		// For example 10 m/s becomes 19.4384449 knots, formatted to six decimals as "19.438445".
		sb.append(valueFormatter.format(toKnots(location.getSpeed())));
		sb.append(FIELD_SEPARATOR);
		sb.append(valueFormatter.format(location.getBearing()));
		sb.append(FIELD_SEPARATOR);

		// Time and date both come from the fix's own timestamp in UTC, not from the current clock.
		sb.append(formatDate(new Date(location.getTime())));
		sb.append(",,");

		String sentence = sb.toString();
		sb = new StringBuilder(sentence).append("*").append(nmeaChecksum(sentence));

		return sb.toString();
	}
	
	/**
	 * XORs every char after index 0, skipping the $, and renders the result as at least two
	 * uppercase hex digits, so 10 becomes "0A". The caller adds the * only after this runs, so it
	 * is not part of the sum.
	 */
	private static String nmeaChecksum(String nmeaSentence) {
		// skip the leading $
		final int len = nmeaSentence.length();
		int checksum = 0;
		for (int i = 1; i < len; i++) {
			checksum ^= nmeaSentence.charAt(i);
		}
		String checksumUppercase = Integer.toHexString(checksum).toUpperCase(Locale.US);
		while (checksumUppercase.length() < 2) {
			checksumUppercase = "0" + checksumUppercase;
		}
		return checksumUppercase;
	}
	
	/**
	 * Time of day in UTC with milliseconds, so 14:05:09.250 UTC becomes "140509.250". A new
	 * formatter per call means no SimpleDateFormat instance is shared between threads.
	 */
	private static String formatTime(final Date date) {
		final SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static double toKnots(final double speedMetersPerSecond) {
		// speed in NMEA is given in knots (nautical miles/hour)
		return speedMetersPerSecond * 1.94384449;
	}
	
	/**
	 * Day, month and two-digit year in UTC, so a fix close to local midnight can carry the
	 * neighbouring day's date.
	 */
	private static String formatDate(final Date date) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
	
	/**
	 * Each call that passes the null check starts a new SendTask, so repeated taps queue further
	 * requests that all write to the same views.
	 */
	final void sendData() 
    {
    	if (this.urlBuilder != null) 
    	{
	        new SendTask().execute(new String[0]);
    	} 
    	else 
    	{
            Toast.makeText(getActivity(), R.string.no_data_to_send_to_server, Toast.LENGTH_SHORT).show();
        }
    }

	//Preferences
	Boolean uploadDataToGts; ///< Preferences UploadDataToGTS
	String server; ///< Preferences OpenGTSServer
	String username; ///< Preferences OpenGTSServerUsername
	Boolean useSsl; ///< Preferences UseSSL
	Boolean useSslAllCert; ///< Preferences UseSSLAllCert
	Integer port; ///< Preferences OpenGTSServerPort
	String path; ///< Preferences OpenGTSServerPath
	String deviceId; ///< Preferences OpenGTSServerdeviceId
	/**
	 * Last fix read by buildUrl; null when the latest attempt got none.
	 */
	Location location;
	
	EditText commandField;
	EditText responseField;
	ProgressBar progressBar;
	String url = "";
	
	@SuppressWarnings("unused")
	DateFormatter helper = new DateFormatter();

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
        final View result = inflater.inflate(R.layout.activity_main_verifyserver, null);
        
        //Get Server Configuration
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read once each time the view is created, so settings changed elsewhere apply the next
		// time this screen is opened.
		uploadDataToGts = prefs.getBoolean("UploadDataToGTS", false);
		server = prefs.getString("OpenGTSServer", "");
		username = prefs.getString("OpenGTSServerUsername", "");
		useSsl = prefs.getBoolean("UseSSL", false);
		useSslAllCert = prefs.getBoolean("UseSSLAllCert", false);
		// The port is stored as a string. "8080" is used only when the key is absent, and empty or
		// non-numeric text leaves no port, so the URL has none and Verify refuses the settings.
		try {
			port = Integer.parseInt(prefs.getString("OpenGTSServerPort", "8080"));
		} catch (final NumberFormatException ex) {
			port = null;
		}
		path = prefs.getString("OpenGTSServerPath", "");
		deviceId = prefs.getString("OpenGTSServerdeviceId", "");

        // These views are reached from GetDataClickListener and SendTask through the
        // package-visible fields.
        commandField = (EditText)result.findViewById(R.id.etCommand);
        responseField = (EditText)result.findViewById(R.id.etResponse);
        progressBar = (ProgressBar)result.findViewById(R.id.PB);

        final Button btnBack = (Button) result.findViewById(R.id.btn_Back);
    	btnBack.setOnClickListener(new BackToToolsClickListener(this));

        final Button btnGet = (Button) result.findViewById(R.id.btn_GetData);
        btnGet.setOnClickListener(new GetDataClickListener(this));

        final Button btnVerify = (Button) result.findViewById(R.id.btn_Verify);
        btnVerify.setOnClickListener(new VerifyClickListener(this));

        return result;
	}

}
