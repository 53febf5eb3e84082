package com.brivelor.cloud.analytics.impl;

import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.analytics.KiiAnalytics;
import com.brivelor.cloud.analytics.KiiEvent;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's usage session: from the start of the first tracked activity until no tracked activity
 * has run for continueDuration after the last one stopped. An activity that starts within that
 * time continues the session. When the session ends, one "session" event with its start, end,
 * duration and the device fields is pushed.
 */
public class _KiiSession {

    private static final String TAG = "_KiiSession";

    public static String resolution;
    public static String packageName;
    public static String appVersion;
    public static String osVersion;
    public static String deviceModel;
    public static String locale;
    /**
     * Milliseconds to wait after the last activity stops. A negative value is treated as 0 when
     * the end is scheduled.
     */
    public static long continueDuration = 30000;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<Integer> activeKeys = new HashSet<Integer>();
    private static long startedAt = 0;
    private static long lastStoppedAt = 0;

    private static final Runnable ender = new Runnable() {
        @Override
        public void run() {
            end();
        }
    };

    public static synchronized void startSession(int key) {
        // A pending end is cancelled first, so an activity that starts within continueDuration
        // keeps the same session and its original startedAt.
        handler.removeCallbacks(ender);
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }
        activeKeys.add(key);
    }

    public static synchronized void endSession(int key) {
        // The end is scheduled only when this key was active and was the last one. An unknown or
        // repeated key changes nothing.
        if (!activeKeys.remove(key) || !activeKeys.isEmpty()) {
            return;
        }
        lastStoppedAt = System.currentTimeMillis();
        handler.postDelayed(ender, Math.max(0, continueDuration));
    }

    private static synchronized void end() {
        // Checked again when the delayed end runs, because a start may have come in after the
        // delay was posted. A startedAt of 0 means no session is open.
        if (startedAt == 0 || !activeKeys.isEmpty()) {
            return;
        }
        KiiEvent event = KiiAnalytics.event("session");
        event.set("start", startedAt);
        event.set("end", lastStoppedAt);
        // Example: a start at 1000 and a last stop at 61000 give a duration of 60000 ms. The
        // continueDuration wait is not counted.
        event.set("duration", lastStoppedAt - startedAt);
        String[][] fields = {{"resolution", resolution}, {"packageName", packageName},
                {"appVersion", appVersion}, {"osVersion", osVersion},
                {"deviceModel", deviceModel}, {"locale", locale}};
        for (String[] field : fields) {
            if (field[1] != null && field[1].length() > 0) {
                event.set(field[0], field[1]);
            }
        }
        // Cleared before the push, so a failed push drops this session instead of reporting it a
        // second time.
        startedAt = 0;
        try {
            event.push();
        } catch (IOException e) {
            Log.w(TAG, "Failed to store the session event", e);
        }
    }
}
