package com.brivelor.cloud.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.brivelor.cloud.analytics.impl.Utils;
import com.brivelor.cloud.analytics.impl._KiiSession;

import java.util.Locale;

/**
 * The tracker for a session.
 *
 * What's a session?
 *
 * A session is the time frame between an application launch and termination or application hibernation.
 */
public class SessionTracker {
    private SessionTracker() {
    }

    /**
     * This is recommended method to start tracking session.
     * @param activity Activity instance where tracking starts
     * @param appId Application ID
     * @param appKey Application Key
     * @param site Site instance
     * @see KiiAnalytics.Site
     */
    public static void onStartActivity(final Activity activity, final String appId,
                                       final String appKey, final KiiAnalytics.Site site) {
        // A null activity, or an IllegalArgumentException from initialize, ends the call without
        // any error, so tracking is silently not started.
        if (activity==null) return;
        try {
            KiiAnalytics.initialize(activity, appId, appKey, site);
        } catch (IllegalArgumentException e) {
            return;
        }
        onStartActivity(activity);
    }

    /**
     * In case that it is already initialized in your application, Unnecessary to call initialize method.
     * Use this method.
     *
     * @param activity Activity instance where tracking starts
     */
    public static void onStartActivity(final Activity activity) {
        if (activity==null) return;
        // The call is ignored until initialize has succeeded, so no session starts without
        // credentials.
        if (!KiiAnalytics.isInitialized()) return;
        Context context = activity.getApplicationContext();
        // These device fields are static and are written again on each start. The last activity to
        // start sets them for every session.
        _KiiSession.resolution = Utils.getScreenResolution(context);
        _KiiSession.packageName = context.getPackageName();
        _KiiSession.appVersion = Utils.getApplicationVersion(context);
        _KiiSession.osVersion = System.getProperty("os.version");
        _KiiSession.deviceModel = Build.MODEL;
        _KiiSession.locale = Locale.getDefault().toString();
        // The activity's hashCode is the session key, so onStopActivity must get the same instance
        // for endSession to match it.
        _KiiSession.startSession(activity.hashCode());
    }

    /**
     * This is where Activity stops tracking.
     * @param activity Activity instance where tracking stops
     */
    public static void onStopActivity(final Activity activity) {
        if (activity==null) return;
        if (!KiiAnalytics.isInitialized()) return;
        _KiiSession.endSession(activity.hashCode());
    }

    /**
     * Apps time duration to count tracking session which is running on background as continued session.
     *
     * @param durationInMillis to count background running session as continued session.
     */
    public static void setContinueDuration(long durationInMillis) {
        // Nothing checks this value. It is stored as given, even when it is negative.
        _KiiSession.continueDuration = durationInMillis;
    }
}
