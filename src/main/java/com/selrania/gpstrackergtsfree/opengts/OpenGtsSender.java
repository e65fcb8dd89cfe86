package com.selrania.gpstrackergtsfree.opengts;

import android.content.Context;
import android.location.Location;

import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

public class OpenGtsSender {

    String tag = "OpenGTSLogger";

    protected final String providerName = "OpenGTS";

    final void updateSentToOts(String id, Context context) {

        AppLogger.log(tag, "Update sent to ots field in db", context, false);

        LocationDatabase locationDB = new LocationDatabase(context);

        locationDB.open();

        locationDB.markSentToOts(id);

        locationDB.close();
    }

    public void send(Location location, String url, Integer timeInterval, String id, String accountName,
                     String deviceName, String locationId, Context context, Boolean showOnMap,
                     Boolean showTransmitInAppNotification, String locationType, String versionName) {

        PositionSendCallback callback = new PositionSendCallback(this, context, locationId);

        try {
            OpenGtsClient gtsSender = new OpenGtsClient(url, timeInterval, id, callback, null);

            gtsSender.sendLocation(accountName, deviceName, location, showOnMap, showTransmitInAppNotification,
                    locationType, versionName, "", context);

        } catch (Exception ex) {
            AppLogger.log(tag, "Exception " + ex.getMessage(), context, true);
        }

    }
}
