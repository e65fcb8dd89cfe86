/*
 * Receives activity-recognition results delivered by intent, logs the most probable activity type,
 * and stores that type and its confidence under "ReturnInt" and "Prob" in the private "Motion"
 * preferences, where other code can read the latest detection.
 */
package com.selrania.gpstrackergtsfree.motion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

public class ActivityRecognitionIntentService extends IntentService{
	
	private String tag = getClass().getSimpleName();
	
	  public ActivityRecognitionIntentService() {
	      // The string passed to super names the worker thread that runs onHandleIntent.
	      super("ActivityRecognitionService");
	  }
	  @Override
	  protected void onHandleIntent(Intent intent) {
		// If the intent contains an update
	    if (ActivityRecognitionResult.hasResult(intent)) {
	      // Get the update
	      ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
	      // Log the update
	      AppLogger.log(tag, "Activity detected with id "+result.getMostProbableActivity().getType(), getBaseContext(), false);
	      Log.i(tag,"Activity detected with id "+result.getMostProbableActivity().getType());
	      // Each result overwrites the previous one, so the file holds only the latest detection;
	      // commit writes synchronously on this worker thread.
	      SharedPreferences prefs = getSharedPreferences("Motion", Context.MODE_PRIVATE);
	      SharedPreferences.Editor editor = prefs.edit();
	      editor.putInt("ReturnInt", result.getMostProbableActivity().getType());
	      editor.putInt("Prob", result.getActivityConfidence(result.getMostProbableActivity().getType()));
	      editor.commit();
	    }
	}
}
