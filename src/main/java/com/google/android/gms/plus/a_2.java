package com.google.android.gms.plus;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.internal.cg;
import com.google.android.gms.internal.ck;

/**
 * Every method forwards its arguments and result unchanged to the held client, so behaviour
 * depends entirely on it. Nothing here sets the field, so it must be assigned before any call or
 * each call throws NullPointerException.
 */
public class a_2
  implements com.google.android.gms.common.b
{
  ck a;
  
  public void a(com.google.android.gms.common.b.a callbacks)
  {
    a.a(callbacks);
  }
  
  public void a(com.google.android.gms.common.b.b_2 listener)
  {
    a.a(listener);
  }
  
  public void c(com.google.android.gms.common.b.a callbacks)
  {
    a.c(callbacks);
  }
  
  public void c(com.google.android.gms.common.b.b_2 listener)
  {
    a.c(listener);
  }
  
  public void a(a_2.a fileListener, Uri uri, int size)
  {
    a.a(fileListener, uri, size);
  }
  
  public void a(b dataListener, String value)
  {
    a.a(dataListener, value);
  }
  
  public boolean a()
  {
    return a.e();
  }
  
  public boolean b(com.google.android.gms.common.b.a callbacks)
  {
    return a.b(callbacks);
  }
  
  public boolean b(com.google.android.gms.common.b.b_2 listener)
  {
    return a.b(listener);
  }
  
  public static abstract interface b
  {
    public abstract void a(com.google.android.gms.common.a_2 status, cg data);
  }
  
  public static abstract interface a
  {
    public abstract void a(com.google.android.gms.common.a_2 status, ParcelFileDescriptor descriptor);
  }
}
