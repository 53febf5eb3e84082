package com.obnono.cubeacon;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's user as the SDK knows it. It holds no data of its own yet, so sending it has nothing
 * to send and completes at once.
 */
class CBUser {

    interface Callback {
        void onCompleted(Exception exception);
    }

    private static CBUser currentUser;

    static void initialize() {
        // Creates the user once; later calls keep the same object.
        if (currentUser == null) {
            currentUser = new CBUser();
        }
    }

    static CBUser currentUser() {
        return currentUser;
    }

    /**
     * Calls back on the UI thread.
     */
    void sendDataInBackground(final Callback callback) {
        // Posted rather than called, so the callback runs after this method returns, even on the
        // UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(null);
            }
        });
    }
}
