/*
 * Shows the app's help page in a WebView with JavaScript enabled; the address comes from the
 * BrandingAppHelpURL preference, with a built-in default. The nested client makes followed links
 * load in the same WebView instead of being handed to another app.
 */
package com.selrania.gpstrackergtsfree;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpFragment extends Fragment
{

	WebView webView;
	
	public class HelpWebViewClient extends WebViewClient 
	{
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) 
        {
            super.onPageStarted(view, url, favicon);
        }
        
        /**
         * Loading the URL itself and returning true tells the WebView the navigation is handled,
         * so no outside browser is started.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) 
        {
            view.loadUrl(url);
            return true;
        }
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // against a container.
        final View result = inflater.inflate(R.layout.activity_main_help, null);
        webView = (WebView) result.findViewById(R.id.webViewHelp);
        webView.setWebViewClient(new HelpWebViewClient());

        
        final WebSettings webSettings = webView.getSettings(); 
    	webSettings.setJavaScriptEnabled(true);
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The default address is used only when the key is absent; a stored empty string is passed
    	// to loadUrl as is.
    	webView.loadUrl(prefs.getString("BrandingAppHelpURL", "http://www.vendor.example/help/index.asp?lang=en"));

		return result;
    }
}
