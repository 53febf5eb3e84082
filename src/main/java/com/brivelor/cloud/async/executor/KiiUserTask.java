/*
 * Runs one KiiUser operation on a background thread, chosen by TaskType, and reports its outcome
 * through KiiUserCallBack. run() calls a helper that first checks the varargs arguments when the
 * operation needs strings. The helper then calls either a method on the target user or a static
 * KiiUser method. Results go into user, foundUser or the group lists, and any exception, including
 * a failed argument check, is stored instead of thrown. executeCompletionCallback then reads those
 * fields by type, so the callback sees the values run() wrote.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;

import java.util.List;

/**
 * This class defines user task for asynchronous communication.
 *
 */
public class KiiUserTask implements KiiTask, Runnable {

	public enum TaskType {
		LOGIN,
		LOGIN_WITH_LOCALPHONE,
		LOGIN_WITH_TOKEN,
		REGISTER,
		CHANGE_PASSWORD,
		UPDATE,
		DELETE,
		REFRESH,
		RESET_PASSWORD,
		VERIFY_PHONE,
		CHANGE_PHONE,
		CHANGE_EMAIL,
		REQUEST_RESEND_PHONE_VERIFICATION_CODE,
		REQUEST_RESEND_EMAIL_VERIFICATION,
		MEMBER_OF_GROUPS,
		OWNER_OF_GROUPS,
		FIND_BY_EMAIL,
		FIND_BY_PHONE,
		FIND_BY_NAME
	}

	TaskType type;
	KiiUserCallBack callback;
	/**
	 * Target of the instance operations; the login types overwrite it with the logged-in user, so
	 * onLoginCompleted receives that user, or whatever the constructor passed when the login
	 * throws.
	 */
	KiiUser user;
	/**
	 * Filled only by the three find types; stays null when the lookup throws.
	 */
	KiiUser foundUser;
	List<KiiGroup> memberOfGroups;
	List<KiiGroup> ownerOfGroups;
	Exception exception;
	/**
	 * Positional string arguments for the operations that need them; each validator fixes how many
	 * are required.
	 */
	Object[] arguments;
	int taskId;

	/**
	 * Constructor.
	 * @param type task type.
	 * @param target KiiUser instance for target of operation.
	 * @param callback callback instance
	 * @param arguments arguments.
	 */
	public KiiUserTask(TaskType type, KiiUser target,
			KiiUserCallBack callback, Object...arguments) {
		this.type = type;
		this.callback = callback;
		this.user = target;
		this.arguments = arguments;
	}

	@Override
	public void run() {
		switch(type){
		case LOGIN:
			login();
			break;
		case LOGIN_WITH_LOCALPHONE:
			loginWithLocalPhone();
			break;
		case LOGIN_WITH_TOKEN:
			loginWithToken();
			break;
		case REGISTER:
			register();
			break;
		case CHANGE_PASSWORD:
			changePassword();
			break;
		case UPDATE:
			update();
			break;
		case DELETE:
			delete();
			break;
		case REFRESH:
			refresh();
			break;
		case RESET_PASSWORD:
			resetPassword();
			break;
		case VERIFY_PHONE:
			verifyPhone();
			break;
		case CHANGE_PHONE:
			changePhone();
			break;
		case CHANGE_EMAIL:
			changeEmail();
			break;
		case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
			requestResendPhoneVerificationCode();
			break;
		case REQUEST_RESEND_EMAIL_VERIFICATION:
			requestResendEmailVerification();
			break;
		case MEMBER_OF_GROUPS:
			memberOfGroups();
			break;
		case OWNER_OF_GROUPS:
			ownerOfGroups();
			break;
		case FIND_BY_EMAIL:
			findByEmail();
			break;
		case FIND_BY_PHONE:
			findByPhone();
			break;
		case FIND_BY_NAME:
			findByName();
			break;
		default:
			throw new RuntimeException("Unknown type.");
		}
	}

	private void login() {
		try{
			validateLogin(arguments);
			// arguments[0] and arguments[1] go to KiiUser.logIn in that order; the two-string
			// check has already ensured that both casts succeed.
			user = KiiUser.logIn((String)arguments[0], (String)arguments[1]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void loginWithLocalPhone() {
		try{
			validateLocalPhoneLogin(arguments);
			// Three string arguments go to the static local-phone login in constructor order.
			user = KiiUser.logInWithLocalPhone((String)arguments[0], (String)arguments[1], (String)arguments[2]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	/**
	 * Checks the arguments field, not the objects parameter; every caller passes that same field.
	 * Exactly one element is required, and it must be a String or null, so the later (String) cast
	 * always succeeds: {"abc"} and {null} pass, while {}, {"a","b"} or {5} throw a
	 * RuntimeException that the calling helper's catch stores as the task's exception.
	 */
	private void validateSingleString(Object...objects){
		if(arguments == null){
			throw new RuntimeException("Unexpected error.");
		}

		if(arguments.length != 1){
			throw new RuntimeException("Unexpected error.");
		}

		if((arguments[0] instanceof String || arguments[0] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}
	}

	/**
	 * Same rule as the single-string check but with exactly two elements, each a String or null;
	 * for example {"old","new"} passes and {"old"} throws.
	 */
	private void validateTwoStrings(Object...objects) {
		if(arguments == null){
			throw new RuntimeException("Unexpected error.");
		}

		if(arguments.length != 2){
			throw new RuntimeException("Unexpected error.");
		}

		if((arguments[0] instanceof String || arguments[0] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}


		if((arguments[1] instanceof String || arguments[1] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}
	}

	/**
	 * Exactly three elements, each a String or null.
	 */
	private void validateThreeStrings(Object...objects) {
		if(arguments == null){
			throw new RuntimeException("Unexpected error.");
		}

		if(arguments.length != 3){
			throw new RuntimeException("Unexpected error.");
		}

		if((arguments[0] instanceof String || arguments[0] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}

		if((arguments[1] instanceof String || arguments[1] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}

		if((arguments[2] instanceof String || arguments[2] == null) == false){
			throw new RuntimeException("Unexpected error.");
		}
	}

	private void validateLocalPhoneLogin(Object...objects) {
		validateThreeStrings(objects);
	}

	private void validateLogin(Object... objects) {
	    validateTwoStrings(objects);
	}

	private void loginWithToken() {
		try{
			validateToken(arguments);
			user = KiiUser.loginWithToken((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateToken(Object... objects) {
		validateSingleString(objects);
	}

	private void register() {
		try{
			validateRegister(arguments);
			// register needs a non-null target user; with a null one, the NullPointerException is
			// caught below and reported through onRegisterCompleted.
			user.register((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateRegister(Object... objects) {
		validateSingleString(objects);
	}

	private void changePassword() {
		try{
			validateChangePassword(arguments);
			user.changePassword((String)arguments[0],(String)arguments[1]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateChangePassword(Object... objects) {
		validateTwoStrings(objects);
	}

	private void update() {
		try{
			user.update();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void delete() {
		try{
			user.delete();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void refresh() {
		try{
			user.refresh();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void resetPassword() {
		try{
			validateResetPassword(arguments);
			KiiUser.resetPassword((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateResetPassword(Object... objects) {
		validateSingleString(objects);
	}

	private void verifyPhone() {
		try{
			validateVerifyPhone(arguments);
			user.verifyPhone((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}

	}

	private void validateVerifyPhone(Object... objects) {
		validateSingleString(objects);
	}

	private void changePhone() {
		try{
			validateChangePhone(arguments);
			// Static call: the phone change does not go through the target user, and its callback
			// does not receive one.
			KiiUser.changePhone((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateChangePhone(Object... objects) {
		validateSingleString(objects);
	}

	private void changeEmail() {
		try{
			validateChangeEmail(arguments);
			KiiUser.changeEmail((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void validateChangeEmail(Object... objects) {
		validateSingleString(objects);
	}

	private void requestResendPhoneVerificationCode() {
		try{
			// Neither resend type reads the arguments or the target user.
			KiiUser.requestResendPhoneVerificationCode();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void requestResendEmailVerification() {
		try{
			KiiUser.requestResendEmailVerification();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void memberOfGroups() {
		try{
			// Stays null if the call throws; the callback then gets a null list together with the
			// exception.
			memberOfGroups = user.memberOfGroups();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void ownerOfGroups() {
		try{
			ownerOfGroups = user.ownerOfGroups();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void findByName() {
		try{
			// Each find type takes one string (the user name, phone or email) and stores the match
			// in foundUser.
			validateSingleString(arguments);
			foundUser = KiiUser.findUserByUserName((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void findByPhone() {
		try{
			validateSingleString(arguments);
			foundUser = KiiUser.findUserByPhone((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void findByEmail() {
		try{
			validateSingleString(arguments);
			foundUser = KiiUser.findUserByEmail((String)arguments[0]);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	@Override
	public int getTaskId() {
		return this.taskId;
	}

	@Override
	public void setTaskId(int id) {
		this.taskId = id;
	}

	@Override
	public void setExeption(Exception ex) {
		// Replaces whatever run() stored; the completion callback reports the last value set.
		this.exception  = ex;
	}

	@Override
	public Exception getException() {
		return this.exception;
	}

	@Override
	public void executeCompletionCallback() {
		switch (type){
		case LOGIN:
		case LOGIN_WITH_LOCALPHONE:
		case LOGIN_WITH_TOKEN:
			// All three login types share onLoginCompleted, with the user field as run() left it.
			callback.onLoginCompleted(taskId, user, exception);
			break;
		case REGISTER:
			callback.onRegisterCompleted(taskId, user, exception);
			break;
		case CHANGE_PASSWORD:
			callback.onChangePasswordCompleted(taskId, exception);
			break;
		case UPDATE:
			callback.onUpdateCompleted(taskId, user, exception);
			break;
		case DELETE:
			callback.onDeleteCompleted(taskId, exception);
			break;
		case REFRESH:
			callback.onRefreshCompleted(taskId, exception);
			break;
		case RESET_PASSWORD:
			callback.onResetPasswordCompleted(taskId, exception);
			break;
		case VERIFY_PHONE:
			callback.onVerifyPhoneCompleted(taskId, exception);
			break;
		case CHANGE_PHONE:
			callback.onChangePhoneCompleted(taskId, exception);
			break;
		case CHANGE_EMAIL:
			callback.onChangeEmailCompleted(taskId, exception);
			break;
		case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
			callback.onRequestResendPhoneVerificationCodeCompleted(taskId, exception);
			break;
		case REQUEST_RESEND_EMAIL_VERIFICATION:
			callback.onRequestResendEmailVerificationCodeCompleted(taskId, exception);
			break;
		case MEMBER_OF_GROUPS:
			callback.onMemberOfGroupsCompleted(taskId, user, memberOfGroups, exception);
			break;
		case OWNER_OF_GROUPS:
			callback.onOwnerOfGroupsCompleted(taskId, user, ownerOfGroups, exception);
			break;
		case FIND_BY_EMAIL:
		case FIND_BY_PHONE:
		case FIND_BY_NAME:
			// The find callback gets both the target user given to the constructor and the user
			// that was found.
			callback.onFindCompleted(taskId, user, foundUser, exception);
			break;
		default:
			throw new RuntimeException("Unknown type.");
		}
	}

	@Override
	public void executeStartCallback() {
		// No null check here: a task built with a null callback throws NullPointerException in
		// each of the three callback methods.
		callback.onTaskStart(this.taskId);
	}

	@Override
	public void executeCancelCallback() {
		callback.onTaskCancel(this.taskId);
	}
}
