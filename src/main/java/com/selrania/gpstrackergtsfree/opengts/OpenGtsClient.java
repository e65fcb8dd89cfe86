/*
 * sendLocation builds the request URL on the caller's thread and hands the HTTP work to an
 * executor, which is a shared single thread unless the constructor is given one. The worker
 * creates a fresh client per send. Whatever happens, it shuts that client's connection manager
 * down and calls exactly one of the two callback methods. The callback therefore runs on the
 * executor's thread, not the caller's.
 */
package com.selrania.gpstrackergtsfree.opengts;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.selrania.gpstrackergtsfree.VerifyServerFragment;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one position to the OpenGTS server as an HTTP(S) GET with the query the Verify server page
 * builds, and reports the outcome to the callback.
 */
public class OpenGtsClient {

    /**
     * Used when no executor is given: the sends run one after another, off the main thread.
     */
    private static final Executor SERIAL_SENDER = Executors.newSingleThreadExecutor();

    private final String server;
    private final Integer port;
    private final String path;
    private final SendCallback callback;
    private final Executor executor;

    public OpenGtsClient(String server, Integer port, String path, SendCallback callback, Executor executor) {
        this.server = server;
        this.port = port;
        this.path = path;
        this.callback = callback;
        // A null executor selects SERIAL_SENDER, which every client built that way shares, so
        // their sends queue up in call order.
        this.executor = executor != null ? executor : SERIAL_SENDER;
    }

    /**
     * The URL is built at once, because callers reuse the Location object for the next row. The
     * unit code, activity and note are only logged. With useSSLAllCert any server certificate is
     * accepted, whatever its name.
     */
    public void sendLocation(String deviceId, String account, Location location, final Boolean useSSL,
                             final Boolean useSSLAllCert, String unitCode, String activity, String note,
                             final Context context) {
        // Server and port are joined with a colon and passed as an already-encoded authority. The
        // port appears even when it is the scheme's default.
        Uri.Builder builder = new Uri.Builder().scheme(useSSL ? "https" : "http").encodedAuthority(server + ":" + port).path(path);
        builder.appendQueryParameter("id", deviceId);
        // An empty account leaves out the acct parameter. account must not be null, since equals
        // is called on it.
        if (!account.equals(""))
            builder.appendQueryParameter("acct", account);
        builder.appendQueryParameter("code", "0xF020");
        // appendQueryParameter percent-encodes the sentence, including its commas and the asterisk
        // before the checksum.
        builder.appendQueryParameter("gprmc", VerifyServerFragment.buildGprmcSentence(location));
        builder.appendQueryParameter("alt", String.valueOf(location.getAltitude()));
        final String url = builder.build().toString();
        AppLogger.log("OpenGtsClient", "Send " + url + " unit " + unitCode + " activity " + activity + " " + note, context, false);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when execute throws. Any exception therefore ends in onFailure, just as
                // any answer other than 200, such as 404 or 500, does.
                int status = 0;
                BasicHttpParams params = new BasicHttpParams();
                // Allows 3 s to connect and 5 s of waiting for data. A slower server makes execute
                // throw, which counts as a failure.
                HttpConnectionParams.setConnectionTimeout(params, 3000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                DefaultHttpClient client = new DefaultHttpClient(params);
                try {
                    if (useSSLAllCert) {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        TrustAllSocketFactory socketFactory = new TrustAllSocketFactory(trustStore);
                        socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
                    }
                    // Only the status code is used. The shutdown in finally releases the
                    // connection, together with the unread body.
                    status = client.execute(new HttpGet(url)).getStatusLine().getStatusCode();
                    AppLogger.log("OpenGtsClient", "Server answered " + status, context, false);
                } catch (Exception e) {
                    AppLogger.log("OpenGtsClient", "Exception " + e, context, true);
                } finally {
                    // Each send has its own client, so this shutdown affects no other send.
                    client.getConnectionManager().shutdown();
                }
                // Runs after finally and outside the try, so exactly one callback fires per send,
                // and an exception thrown inside it is not caught or logged by this handler.
                if (status == 200) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }
}
