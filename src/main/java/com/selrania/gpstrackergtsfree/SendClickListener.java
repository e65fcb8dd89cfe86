/*
 * Click handler for the send button: it only opens the fragment's send confirmation dialog.
 */
package com.selrania.gpstrackergtsfree;

import android.view.View;

class SendClickListener implements View.OnClickListener {
	final LocationDataFragment fragment;
	
	SendClickListener(LocationDataFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showSendDialog();
	}
}
