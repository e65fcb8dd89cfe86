/*
 * Button handler that replaces the fragment in the Home container with a new ToolsFragment, tagged
 * toolFragment, and puts that change on the back stack so Back undoes it.
 */
package com.selrania.gpstrackergtsfree;

import android.app.FragmentTransaction;
import android.view.View;

class BackToToolsClickListener implements View.OnClickListener {

	final VerifyServerFragment fragment;
	
	BackToToolsClickListener(final VerifyServerFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(final View v) 
	{
	    final FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
	    ft.replace(R.id.Home, new ToolsFragment(), "toolFragment");
	    ft.addToBackStack(null);
	    ft.commit();
	}
}
