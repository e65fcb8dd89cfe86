/*
 * Tools screen with two buttons: one opens the server verify screen, the other is handled by
 * PickPictureClickListener. When an activity started for request code 0 returns OK, the result's
 * data URI is attached to a plain-text send intent. That intent is addressed to the PicEmail
 * preference with PicEmailSubject as subject, and a chooser lets the user pick a mail app.
 */
package com.selrania.gpstrackergtsfree;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class ToolsFragment extends Fragment {

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) 
		{
	
		// Request code 0 is the only one acted on; results for any other code fall through to the
		// default and are ignored.
		case 0:
			if (resultCode == Activity.RESULT_OK) 
			{
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final String email = prefs.getString("PicEmail", "");
				final String text = prefs.getString("PicEmailSubject", "");
			    // Relies on the OK result carrying a non-null intent whose data is the picked
			    // item's URI; that URI becomes the attachment.
			    Uri uri = intent.getData();
	
			    Intent mailIntent = new Intent(Intent.ACTION_SEND);
			    mailIntent.setType("text/plain");
			    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			    mailIntent.putExtra(Intent.EXTRA_SUBJECT, text);
			    mailIntent.putExtra(Intent.EXTRA_TEXT, "");
			    mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			    try
			    {
			    	getActivity().startActivity(Intent.createChooser(mailIntent, "Send mail..."));
			    } 
			    catch (final ActivityNotFoundException ex) 
			    {
			    	Toast.makeText(getActivity(), R.string.there_are_no_email_clients_installed_, Toast.LENGTH_SHORT).show();
			    }
				
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View result = inflater.inflate(R.layout.activity_main_tools, null);
        
        final Button btn_VeriftServer = (Button) result.findViewById(R.id.btn_VeriftServer);
    	
        btn_VeriftServer.setOnClickListener(new OpenVerifyClickListener(this));
        result.findViewById(R.id.btn_SendPicture).setOnClickListener(new PickPictureClickListener(this));
    	
    	
		return result;
    }
}
