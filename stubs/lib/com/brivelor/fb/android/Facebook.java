/*
 * Stand-in for the Facebook Android library's Facebook class (a sign-in service that is not
 * rebuilt here). It holds the session's token and expiry; it has no log-in dialog, so authorize
 * reports an error, and request answers "true" only to auth.expireSession on a valid session.
 */
package com.brivelor.fb.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Always fails at once through onError, unlike the real library, which opens its log-in
     * dialog.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onError(new DialogError("The Facebook log-in dialog is not available"));
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public String request(Bundle parameters) throws IOException {
        if ("auth.expireSession".equals(parameters.getString("method")) && isSessionValid()) {
            return "true";
        }
        return "false";
    }
}
