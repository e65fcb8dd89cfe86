/*
 * Declares the two result hooks that a send operation calls, one for success and one for failure.
 */
package com.selrania.gpstrackergtsfree.opengts;

public interface SendCallback {

	public void onSuccess();

	public void onFailure();

}
