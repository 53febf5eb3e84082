package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.cloud.storage.callback.KiiSocialCallBack;

/**
 * Interface defining the Social network access. This Interface is defined to operate Social network
 * kind of Facebook(login/link/unlink facebook).
 */
public interface KiiSocialConnect {
	/**
	 * Social Network definition
	 */
	public enum SocialNetwork {

		FACEBOOK,
		TWITTER,
		/**
		 * The order and names of these constants matter, because TokenStore builds its keys from
		 * toString().
		 */
		RENREN,
		PHOTOCOLLE

	}

	/**
	 * Method to initialize Social Network API communication setting. This method must be called to
	 * use various Social Network API.
	 * @param consumerKey the consumer key provided by Social Network
	 * @param consumerSecret the consumer secret provided by Social Network
	 * @param options the bundle object
	 */
	public void initialize(String consumerKey, String consumerSecret, Bundle options);

	/**
	 * Method for user (this app)'s login to Social Network. This method should open the browser
	 * window for the user to enter credentials and consent, if necessary.
	 * @param activity The Activity object which is required when to use UI.
	 * @param options The custom data which is attached to Account
	 * @param callback The callback object which is async call result
	 */
	public void logIn(Activity activity, Bundle options, KiiSocialCallBack callback);

	/**
	 * Method for user(this app)'s link to Social Network. This method should open the browser
	 * window for the user to enter credentials and consent, if necessary.
	 * @param activity The Activity object which is required when to use UI.
	 * @param options The custom data which is attached to Account
	 * @param callback The callback object which is async call result
	 */
	public void link(Activity activity, Bundle options, KiiSocialCallBack callback);

	/**
	 * Method to unlink Social Network.
	 * @param activity The Activity object which is required when to use UI.
	 * @param options The custom data which is required by Social Network's SDK.
	 * @param callback The callback object which is async call result
	 */
	public void unlink(Activity activity, Bundle options, KiiSocialCallBack callback);

	/**
	 * Checks whether Social Network (this app) is linked to end user.
	 * @return true if linked. false otherwise.
	 */
	public boolean isLinked();

	/**
	 * Handles the principal to call Social Network's SDK respondAuthOnActivityResult.
	 * This method should be called from onActivityResult method.
	 */
	public void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Get Access Token which is obtained by login or link from Social Network.
	 * @return Access token for calling APIs of Social Network.
	 */
	public String getAccessToken();

	/**
	 * @return expire time of Access Token
	 */
	public long getAccessExpires();

	/**
	 * @return Bundle object which is contains Access Token.
	 */
	public Bundle getAccessTokenBundle();

}
