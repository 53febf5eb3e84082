/*
 * Loads Twitter's OAuth authorize page for the request token passed in the launching intent, then
 * checks each finished page load for the callback address. On reaching it, the activity finishes
 * with the oauth_verifier value as its result, which KiiTwitterConnect exchanges for an access
 * token.
 */
package com.brivelor.cloud.storage.social.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class KiiTwitterLoginActivity extends Activity{

    /**
     * Given to the OAuth service as its callback, so its scheme and authority must match the two
     * constants below.
     */
    static final String CALLBACK = "kiicloud://twittercallback";

	static final String EXTRA_TOKEN = "token";
	
	private static final String CALLBACK_SCHEME = "kiicloud";

	private static final String CALLBACK_AUTHORITY = "twittercallback";
	
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	
	private static final String PARAM_KEY_OAUTH_VERIFIER = "oauth_verifier";
	
	static final String EXTRA_OAUTH_VERIFIER = "verifier";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent it = getIntent();
		if(it == null){
			//going to be rare case... 
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		String requestToken = it.getStringExtra(EXTRA_TOKEN);
		
		WebView webView = new WebView(this);
		webView.setWebViewClient(new KiiTwitterWebViewClient());
		// Stops the WebView from storing typed credentials or form data.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		setContentView(webView);
		webView.loadUrl(AUTHORIZE_URL + "?oauth_token=" + requestToken);
	}

	class KiiTwitterWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			Uri uri = Uri.parse(url);
			
			// Other pages, such as the login form itself, are left alone so the user can keep
			// using them.
			if(!CALLBACK_SCHEME.equals(uri.getScheme())){
				return;
			}
			
			if(!CALLBACK_AUTHORITY.equals(uri.getAuthority())){
				return;
			}
			
			String verifier = uri.getQueryParameter(PARAM_KEY_OAUTH_VERIFIER);
			
			// A callback without a verifier is reported as a cancel.
			if(verifier == null){
				//user deny
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			
			Intent data = new Intent();
			data.putExtra(KiiTwitterLoginActivity.EXTRA_OAUTH_VERIFIER, verifier);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
