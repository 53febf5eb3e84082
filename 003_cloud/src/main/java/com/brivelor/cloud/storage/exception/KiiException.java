/*
 * Wraps a failure from the cloud storage code in one checked exception that carries an integer
 * error code. Codes come either from the caller or from the wrapped throwable's type: message
 * prefixes for argument and state errors, the network exception class for I/O failures, or the
 * HTTP status and error details for a CloudExecutionException. The message, cause and stack trace
 * it reports are all read from the wrapped throwable, so callers see the original failure while
 * branching on getError().
 */
package com.brivelor.cloud.storage.exception;

import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class KiiException extends Exception {

private static final long serialVersionUID = 1L;

  /**
   * Codes are grouped by hundreds, starting with setup errors here; later groups cover network,
   * account, local file, object field and query or server errors.
   */
  public static final int ERROR_NOT_INITIALIZED = 101;
  public static final int ERROR_APPLICATION_CREDENTIAL = 102;

  public static final int ERROR_CONNECT = 201;
  public static final int ERROR_TIMEOUT = 202;
  public static final int ERROR_BAD_URL = 203;
  public static final int ERROR_NO_NETWORK = 204;
  public static final int ERROR_RESPONSE = 205;

  public static final int ERROR_SESSION = 301;
  public static final int ERROR_LOGIN = 302;

  public static final int ERROR_EMAIL_FORMAT = 303;
  public static final int ERROR_USERNAME_FORMAT = 304;
  public static final int ERROR_PASSWORD_FORMAT = 305;
  public static final int ERROR_EMAIL_TAKEN = 306;
  public static final int ERROR_USERNAME_TAKEN = 307;

  public static final int ERROR_LOCAL_FILE = 401;
  public static final int ERROR_CONTAINER_FORMAT = 402;

  public static final int ERROR_OBJECT_CLASS = 501;
  public static final int ERROR_KEY_NAME = 502;
  public static final int ERROR_KEY_PAIR_WRITE_FORBIDDEN = 503;
  public static final int ERROR_VALUE = 504;
  public static final int ERROR_URI = 505;
  public static final int ERROR_DATA = 506;

  public static final int ERROR_QUERY = 601;
  public static final int ERROR_RESULT_TOO_MANY = 602;
  public static final int ERROR_DATA_NOT_FOUND = 603;
  public static final int ERROR_DATA_TOO_LARGE = 604;
  public static final int ERROR_OPERATION_FORBIDDEN = 605;
  public static final int ERROR_OPERATION_ILEGAL_STATE = 606;

  public static final int ERROR_INTERNAL_SERVER = 607;

  public static final int ERROR_UNKNOWN_EXTERNAL = 608;
  public static final int ERROR_UNKNOWN_INTERNAL = 609;

  public static final int ERROR_SERVER_BUSY = 610;

  /**
   * Stays ERROR_UNKNOWN_INTERNAL when the throwable constructor finds no rule for its input.
   */
  private int mError = ERROR_UNKNOWN_INTERNAL;

  /**
   * Every message, cause and stack trace override reads from this wrapped throwable.
   */
  private Throwable mException = null;

  /**
   * Takes the code as given, without inspecting the throwable, for callers that already know the
   * category.
   */
  public KiiException(int error, Throwable exception) {
    super();
    this.mError = error;
    this.mException = exception;
  }

  /**
   * Derives the error code from the type of the given throwable, and for argument and state errors
   * from the start of its message. A cloud error that matches no rule gets ERROR_RESPONSE for a 2xx
   * status, else ERROR_UNKNOWN_EXTERNAL; any other input that matches no rule keeps
   * ERROR_UNKNOWN_INTERNAL.
   */
  public KiiException(Throwable exception) {
    super();
    this.mException = exception;

    if (exception instanceof IllegalArgumentException) {
      IllegalArgumentException ile = (IllegalArgumentException)exception;
      // A null message is treated as empty, so no prefix matches and the default code remains.
      String msg = ile.getMessage() == null ? "" : ile.getMessage();
      if (msg.startsWith("Email cannot be empty") ||
          msg.startsWith("Invalid Email format:")) {
        mError = ERROR_EMAIL_FORMAT;
      } else if (msg.startsWith("Invalid username format:")) {
        mError = ERROR_USERNAME_FORMAT;
      } else if (msg.startsWith("Invalid password format:") ||
                 msg.startsWith("Password cannot be null.")) {
        mError = ERROR_PASSWORD_FORMAT;
      } else if (msg.startsWith("Invalid password format for old:")) {
        // This needs its own branch, because "Invalid password format for old:" differs from
        // "Invalid password format:" right after "format" and so fails the earlier prefix test.
        mError = ERROR_PASSWORD_FORMAT;
      } else if (msg.startsWith("key can not be null or key string") ||
                 msg.startsWith("Invalid key((1-64 characters, contain only letters and number)):")) {
        mError = ERROR_KEY_NAME;
      } else if (msg.startsWith("The key can not be modified!")) {
        mError = ERROR_KEY_PAIR_WRITE_FORBIDDEN;
      } else if (msg.startsWith("Invalid format:")) {
        mError = ERROR_OBJECT_CLASS;
      } else if (msg.startsWith("Input uri is null") ||
                 msg.startsWith("Do not support this uri:")) {
        mError = ERROR_URI;
      } else if (msg.startsWith("Missing unique identifier")) {
        mError = ERROR_URI;
      } else if (msg.startsWith("Value canot be null.") ||
                 msg.startsWith("Contains illegal syntax")) {
        mError = ERROR_VALUE;
      } else if (msg.startsWith("Value can not be null or empty string")) {
        mError = ERROR_VALUE;
      } else if (msg.startsWith("Missing entity type")) {
        mError = ERROR_OBJECT_CLASS;
      } else if (msg.startsWith("Data cannot be empty or null")) {
        mError = ERROR_DATA;
      }

    } else if (exception instanceof IllegalStateException) {
      IllegalStateException ile = (IllegalStateException)exception;
      String msg = ile.getMessage() == null ? "" : ile.getMessage();
      if (msg.startsWith("Cannot update password except owner")){
        mError = ERROR_OPERATION_FORBIDDEN;
      } else if (msg.startsWith("KiiClient is not initialized!")) {
        mError = ERROR_NOT_INITIALIZED;
      } else if (msg.startsWith("No login user, please login first!")) {
        mError = ERROR_OPERATION_FORBIDDEN;
      }

    } else if (exception instanceof UnknownHostException) {
      mError = ERROR_NO_NETWORK;

    } else if (exception instanceof java.net.SocketTimeoutException ||
               exception instanceof ConnectTimeoutException) {
      mError = ERROR_TIMEOUT;

    } else if (exception instanceof java.net.SocketException) {
      mError = ERROR_CONNECT;

    } else if (exception instanceof IOException) {
      mError = ERROR_CONNECT;

    } else if (exception instanceof CloudExecutionException) {
      CloudExecutionException cloudException = (CloudExecutionException)exception;
      int status = cloudException.getStatus();
      // Order matters because later ranges overlap earlier exact codes: 401 and 403 are caught
      // before the general 4xx range. For example, 429 gives ERROR_SERVER_BUSY, while 418 reaches
      // the 4xx range and gives ERROR_CONNECT.
      if (status >= 300 && status < 400) {
        mError = ERROR_BAD_URL;
      } else if (status == 401 || status == 403) {
        mError = ERROR_APPLICATION_CREDENTIAL;
      } else if (status == 404 || status == 400) {
        mError = ERROR_BAD_URL;
      } else if (status == 408) {
        mError = ERROR_TIMEOUT;
      } else if (status == 413) {
        mError = ERROR_DATA_TOO_LARGE;
      } else if (status == 429) {
        mError = ERROR_SERVER_BUSY;
      } else if (status >= 400 && status < 500) {
        mError = ERROR_CONNECT;
      } else if (status >= 500 && status < 600) {
        mError = ERROR_INTERNAL_SERVER;
      } else {
        // Only statuses outside 300 to 599, such as 200 or 0, reach the error details check.
        String errorMessage = cloudException.getErrorDetails();
          // With non-empty details, every path sets a code, and unmatched text becomes
          // ERROR_INTERNAL_SERVER. With empty or null details, no code is set here and the
          // fallback below decides.
          if( !TextUtils.isEmpty( errorMessage ) ){
        if (errorMessage.startsWith("Entity user requires that property named username be unique")) {
          mError = ERROR_USERNAME_TAKEN;
        } else if (errorMessage.startsWith("Entity user requires that property named email be unique")) {
          mError = ERROR_EMAIL_TAKEN;
        } else if (errorMessage.startsWith("invalid username or password")) {
          mError = ERROR_LOGIN;
        } else {
          mError = ERROR_INTERNAL_SERVER;
        }
          }
      }

      // This fallback is reached only through empty details. For example, status 204 with no
      // details gives ERROR_RESPONSE, while status 0 with no details gives ERROR_UNKNOWN_EXTERNAL.
      if (mError == ERROR_UNKNOWN_INTERNAL) {
        if (status >= 200 && status < 300) {
          mError = ERROR_RESPONSE;
        } else {
          mError = ERROR_UNKNOWN_EXTERNAL;
        }
      }

    } else if (exception instanceof IllegalKiiBaseObjectFormatException) {
      mError = ERROR_DATA;

    } else if (exception instanceof KiiException) {
      // Copying the inner code and the inner wrapped throwable keeps wrappers one level deep
      // instead of nesting a KiiException inside another.
      KiiException kiiException = (KiiException)exception;
      mError = kiiException.getError();
      mException = kiiException.getException();
    }
  }

  public int getError() {
    return mError;
  }

  public Throwable getException() {
    return mException;
  }

  /**
   * Returns the wrapped throwable's own cause, not the wrapped throwable. For example, wrapping an
   * IOException whose cause is X reports X.
   */
  @Override
  public Throwable getCause() {
    return mException.getCause();
  }

  @Override
  public String getLocalizedMessage() {
    return mException.getLocalizedMessage();
  }

  /**
   * Reports where the wrapped throwable was thrown, not where this exception was built.
   */
  @Override
  public StackTraceElement[] getStackTrace() {
    return mException.getStackTrace();
  }

  /**
   * The no-argument super() call leaves this exception without a message of its own, so the text
   * always comes from the wrapped throwable.
   */
  @Override
  public String getMessage() {
    return mException.getMessage();
  }

}
