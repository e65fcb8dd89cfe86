/*
 * Button handler that puts the verify fragment's freshly built server URL, or its previous one
 * when no fix was got, into the command field.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class GetDataClickListener implements View.OnClickListener {

	final VerifyServerFragment fragment;
	
	GetDataClickListener(final VerifyServerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) 
	{
        //Build URL
        fragment.commandField.setText(fragment.buildUrl());
	}
}
