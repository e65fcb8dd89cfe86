/*
 * Wraps a ck client behind the GooglePlayServicesClient interface. Every method here forwards its
 * arguments to the client field and returns that object's answer unchanged, so connection state
 * and registered listeners are all held by the client. The two nested interfaces are the callback
 * types that the two forwarding a methods take: one delivers a ConnectionResult with a cg value,
 * the other with a ParcelFileDescriptor.
 */
package com.google.android.gms.plus;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.internal.cg;
import com.google.android.gms.internal.ck;

public class a_2
  implements GooglePlayServicesClient
{
  /**
   * Target of all forwarding; it must be assigned before any method is called, or that call throws
   * NullPointerException.
   */
  ck client;
  
  public void registerConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks)
  {
    client.registerConnectionCallbacks(callbacks);
  }
  
  public void registerConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener)
  {
    client.registerConnectionFailedListener(listener);
  }
  
  public void unregisterConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks)
  {
    client.unregisterConnectionCallbacks(callbacks);
  }
  
  public void unregisterConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener)
  {
    client.unregisterConnectionFailedListener(listener);
  }
  
  public void a(a_2.a fileListener, Uri uri, int size)
  {
    client.a(fileListener, uri, size);
  }
  
  public void a(b dataListener, String value)
  {
    client.a(dataListener, value);
  }
  
  public boolean isConnected()
  {
    return client.isConnected();
  }
  
  public boolean isConnectionCallbacksRegistered(GooglePlayServicesClient.ConnectionCallbacks callbacks)
  {
    return client.isConnectionCallbacksRegistered(callbacks);
  }
  
  public boolean isConnectionFailedListenerRegistered(GooglePlayServicesClient.OnConnectionFailedListener listener)
  {
    return client.isConnectionFailedListenerRegistered(listener);
  }
  
  public static abstract interface b
  {
    public abstract void a(ConnectionResult status, cg data);
  }
  
  public static abstract interface a
  {
    public abstract void a(ConnectionResult status, ParcelFileDescriptor descriptor);
  }
}
