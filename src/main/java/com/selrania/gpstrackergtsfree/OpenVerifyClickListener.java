/*
 * Tools-screen button handler that replaces the fragment in the Home container with a new
 * VerifyServerFragment, tagged verifyFragment, and adds that to the back stack so Back returns
 * here.
 */
package com.selrania.gpstrackergtsfree;

import android.app.FragmentTransaction;
import android.view.View;

class OpenVerifyClickListener implements View.OnClickListener {

	final ToolsFragment fragment;
	
	OpenVerifyClickListener(final ToolsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) 
	{
	    final FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
	    ft.replace(R.id.Home, new VerifyServerFragment(), "verifyFragment");
	    ft.addToBackStack(null);
	    ft.commit();
	}
}
