/*
 * Receives the results of social log-in, link and unlink. Unlike the task callbacks, these hooks
 * take no token, only the network, the user and the exception.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.social.KiiSocialConnect;

/**
 * Callback of the social connectors. The default methods do nothing.
 */
public abstract class KiiSocialCallBack {

	public void onLoginCompleted(KiiSocialConnect.SocialNetwork network,
			KiiUser user, Exception exception) {

	}

	public void onLinkCompleted(KiiSocialConnect.SocialNetwork network,
			KiiUser user, Exception exception) {

	}

	public void onUnLinkCompleted(KiiSocialConnect.SocialNetwork network,
			KiiUser user, Exception exception) {

	}
}
