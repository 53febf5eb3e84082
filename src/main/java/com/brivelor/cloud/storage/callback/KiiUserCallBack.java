/*
 * Receives the outcomes of asynchronous user tasks. Every method is an empty default, so a
 * subclass overrides only the events it handles, each keyed by the task's int token.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

public abstract class KiiUserCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	public void onLoginCompleted(int token,
			KiiUser resultObject, Exception exception) {

	}

	public void onRegisterCompleted(int token,
			KiiUser resultObject, Exception exception) {

	}

	public void onChangePasswordCompleted(int token,
			Exception exception) {

	}

	public void onUpdateCompleted(int token,
			KiiUser resultObject, Exception exception) {

	}

	public void onDeleteCompleted(int token,
			Exception exception) {

	}

	/**
	 * Unlike onUpdateCompleted, a refresh event passes no KiiUser, only the exception.
	 */
	public void onRefreshCompleted(int token,
			Exception exception) {

	}

	/**
	 * Password reset and the phone and email events that follow likewise report only the
	 * exception.
	 */
	public void onResetPasswordCompleted(int token, Exception exception) {

	}

	public void onVerifyPhoneCompleted(int token, Exception exception) {

	}

	public void onChangePhoneCompleted(int token, Exception exception) {

	}

	public void onChangeEmailCompleted(int token, Exception exception) {

	}

	public void onRequestResendPhoneVerificationCodeCompleted(int token, Exception exception) {

	}

	public void onRequestResendEmailVerificationCodeCompleted(int token, Exception exception) {

	}

	/**
	 * Group membership and ownership events pass the KiiUser together with a List of KiiGroup.
	 */
	public void onMemberOfGroupsCompleted(int token, KiiUser user,
			List<KiiGroup> groups, Exception exception) {

	}

	public void onOwnerOfGroupsCompleted(int token, KiiUser user,
			List<KiiGroup> groups, Exception exception) {

	}

	/**
	 * user is the instance the task was built with (null for the static finds); found is null on
	 * failure.
	 */
	public void onFindCompleted(int token, KiiUser user, KiiUser found,
			Exception exception) {

	}

}
