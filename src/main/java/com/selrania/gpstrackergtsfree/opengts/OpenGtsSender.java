/*
 * Sends one location to an OpenGTS server through OpenGtsClient. It hands the client a
 * PositionSendCallback that holds the row id and the context, so marking the row as sent in
 * LocationDatabase happens when the client reports success rather than inside send.
 * updateSentToOts is the package-level hook that the callback uses for that update.
 */
package com.selrania.gpstrackergtsfree.opengts;

import android.content.Context;
import android.location.Location;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

public class OpenGtsSender {

    String tag = "OpenGTSLogger";

    protected final String providerName = "OpenGTS";

    /**
     * Opens a fresh LocationDatabase, marks the row and closes it on every call, so no connection
     * is held between sends.
     */
    final void updateSentToOts(String id, Context context) {

        AppLogger.log(tag, "Update sent to ots field in db", context, false);

        LocationDatabase locationDB = new LocationDatabase(context);

        locationDB.open();

        locationDB.markSentToOts(id);

        locationDB.close();
    }

    public void send(Location location, String server, Integer port, String path, String deviceId,
                     String username, String locationId, Context context, Boolean useSSL,
                     Boolean useSSLAllCert, String unitCode, String activity) {

        PositionSendCallback callback = new PositionSendCallback(this, context, locationId);

        // Errors from building the client or sending are only logged; the row is not marked sent
        // here, so queryUnsent still returns it.
        try {
            OpenGtsClient client = new OpenGtsClient(server, port, path, callback, null);

            client.sendLocation(deviceId, username, location, useSSL, useSSLAllCert,
                    unitCode, activity, "", context);

        } catch (Exception ex) {
            AppLogger.log(tag, "Exception " + ex.getMessage(), context, true);
        }

    }
}
