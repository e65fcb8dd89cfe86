/*
 * startActivityForResult is called on the fragment, not on the activity, so the picked image is
 * delivered to that fragment's onActivityResult.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Intent;
import android.view.View;

/**
 * Asks for an image; ToolsFragment.onActivityResult mails the one picked (request 0).
 */
class PickPictureClickListener implements View.OnClickListener {

	final ToolsFragment fragment;

	PickPictureClickListener(final ToolsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		fragment.startActivityForResult(intent, 0);
	}
}
