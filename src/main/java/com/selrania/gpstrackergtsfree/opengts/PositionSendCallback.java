/*
 * Routes the result of one send back to its OpenGtsSender. Success logs and then marks the stored
 * location id as sent; failure only logs an error, leaving the row unmarked.
 */
package com.selrania.gpstrackergtsfree.opengts;

import android.content.Context;

import com.selrania.gpstrackergtsfree.utilities.AppLogger;

class PositionSendCallback implements SendCallback {

	/**
	 * The owner's tag is reused so these log lines appear under the sender's tag.
	 */
	final OpenGtsSender owner;

	private final String locationId;

    private final Context context;

	PositionSendCallback(OpenGtsSender owner, Context context, String locationId) {
		this.owner = owner;
		this.context = context;
		this.locationId = locationId;
	}

	@Override
	public void onSuccess() {

		AppLogger.log(owner.tag, "Position sent to server verified", context, false);

		owner.updateSentToOts(locationId, context);

	}

	@Override
	public void onFailure() {
		AppLogger.log(owner.tag, "Failed to send position to server", context, true);
	}

}
