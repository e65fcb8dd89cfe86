/*
 * Looks up the device position through the platform LocationManager and keeps it in plain fields
 * that callers read directly. The constructor runs getLocation, which prefers the GPS provider and
 * uses the network provider only when GPS is off. It registers this object for updates from that
 * provider and copies the provider's last known fix into the position fields. The listener
 * callbacks are empty, so those fields change only when getLocation runs again. canGetLocation
 * reports whether any provider was on, stopUsingGPS ends the registration, and onGpsStatusChanged
 * counts satellites.
 */
package com.selrania.gpstrackergtsfree;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Iterator;

public class GPSTracker extends Service implements GpsStatus.Listener, LocationListener
{
  String TAG = "GPSTracker";
  
  private final Context context;
  
  boolean gpsEnabled;
  
  boolean networkEnabled;
  
  /**
   * Set true once getLocation sees GPS or network enabled; nothing shown resets it to false
   * afterwards.
   */
  boolean canGetLocation;
  
  Location location;
  
  protected LocationManager locationManager;
  
  double latitude;
  
  double longitude;
  
  double altitude;
  
  double speed;
  
  double accuracy;
  
  String provider;
  
  int satelliteCount;
  
  public GPSTracker(Context context)
  {
    gpsEnabled = false;
    networkEnabled = false;
    canGetLocation = false;
    
    satelliteCount = 0;
    
    this.context = context;
    getLocation();
  }
  
  public Location getLocation()
  {
    try
    {
      locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
      
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      // With both providers off, no updates are requested and canGetLocation keeps its previous
      // value.
      if ((gpsEnabled) || (networkEnabled))
      {
        canGetLocation = true;
        // Only a call made while location is still null registers with GPS; after a fix is stored,
        // later calls skip this branch and the fields keep the old fix.
        if ((gpsEnabled) && (location == null))
        {
          // Asks for updates at most every 30000 ms (30 s) and only after a 30 m move; this object
          // is the listener, so stopUsingGPS must remove it later.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000L, 30.0F, this);
          if (locationManager != null)
          {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
            {
              latitude = location.getLatitude();
              longitude = location.getLongitude();
              
              altitude = location.getAltitude();
              speed = location.getSpeed();
              
              accuracy = location.getAccuracy();
              provider = location.getProvider();
            }
          }
        }
        // Network is tried only when GPS is off. With GPS on but no last GPS fix, location stays
        // null and network is not consulted.
        if ((!gpsEnabled) && 
          (networkEnabled))
        {
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 30.0F, this);
          if (locationManager != null)
          {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null)
            {
              latitude = location.getLatitude();
              longitude = location.getLongitude();
              
              altitude = location.getAltitude();
              speed = location.getSpeed();
              
              accuracy = location.getAccuracy();
              provider = location.getProvider();
            }
          }
        }
      }
    }
    catch (Exception exception)
    {
      // Any failure, such as a refused location permission, is printed and swallowed, and the
      // method still returns whatever location held before.
      exception.printStackTrace();
    }
    // No provider enabled or no last known fix leaves the location empty; a fix keeps its own time.
    return location;
  }
  
  /**
   * Shows the dialog on the caller's context rather than the tracker's; LocationSettingsListener
   * and CancelDialogListener handle the two buttons.
   */
  public void showSettingsAlert(Context context)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    builder.setTitle(R.string.gps_is_settings);
    
    builder.setMessage(R.string.gps_is_not_enabled_do_you_want_to_go_to_settings_menu_);
    
    builder.setPositiveButton(R.string.settings, new LocationSettingsListener(this, context));
    

    builder.setNegativeButton(R.string.cancel, new CancelDialogListener(this));
    

    builder.show();
  }
  
  public void stopUsingGPS()
  {
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
  }
  
  /**
   * Empty, so new fixes are ignored and a fresh position needs another getLocation call.
   */
  public void onLocationChanged(Location newLocation) {}
  
  public void onProviderDisabled(String providerName) {}
  
  public void onProviderEnabled(String providerName) {}
  
  public void onStatusChanged(String providerName, int status, Bundle extras) {}
  
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  public void onGpsStatusChanged(int event)
  {
    Toast.makeText(getBaseContext(), "onGpsStatusChanged", Toast.LENGTH_SHORT).show();
    GpsStatus gpsStatus;
    switch (event)
    {
    // Other events leave satelliteCount unchanged.
    case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
      // Passing null makes the manager return a new status object; locationManager must already be
      // set by getLocation.
      gpsStatus = locationManager.getGpsStatus(null);
      

      int maxSatellites = gpsStatus.getMaxSatellites();
      

      Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
      int count = 0;
      // Stops at the end of the list or when count reaches maxSatellites + 1: with maxSatellites 3
      // and five satellites listed, count runs 1, 2, 3, 4, then the check count <= 3 fails.
      while ((iterator.hasNext()) && (count <= maxSatellites))
      {
        count++;
        iterator.next();
      }
      satelliteCount = count;
    }
  }
}
