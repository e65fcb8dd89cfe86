/*
 * Verify button handler: runs InputValidator on the application context and, only if that passes,
 * has the fragment send its last built URL; otherwise it shows a failed-to-send toast.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;
import android.widget.Toast;

import com.selrania.gpstrackergtsfree.utilities.InputValidator;

class VerifyClickListener implements View.OnClickListener {

	final VerifyServerFragment fragment;
	
	VerifyClickListener(final VerifyServerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) 
	{
    	final InputValidator validator = new InputValidator();
    	final boolean valuesOk = validator.isValid(fragment.getActivity().getApplicationContext());
    	if (valuesOk)
    	{
    		fragment.sendData();
    	}
    	else
    	{
    		Toast.makeText(fragment.getActivity(), R.string.failed_to_send_to_server, Toast.LENGTH_SHORT).show();
    	}
	}
}
