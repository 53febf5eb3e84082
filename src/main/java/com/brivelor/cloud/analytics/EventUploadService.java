/*
 * Runs the stored-event upload in the background. Each intent that reaches this IntentService,
 * whether from the startService call or the repeating alarm set up in KiiAnalytics.initialize,
 * goes to a fresh EventStore. The two EventStore failure types are logged as warnings instead of
 * being rethrown.
 */
package com.brivelor.cloud.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.brivelor.cloud.analytics.impl.EventStore;
import com.brivelor.cloud.storage.utils.Log;

/**
 * Uploads stored events to KiiCloud Analytics service.
 * Service will be executed background in specified interval(1 hr, default).
 */
public class EventUploadService extends IntentService {

    private static final String TAG = "EventUploadService";
    /**
     * These are intent extra keys; KiiAnalytics.initialize puts the app id, app key, server URL
     * and SDK client info under them.
     */
    public static final String KEY_TOTAL_EVENTS_LAST    = "totalEventsLast";
    public static final String KEY_INTERVAL_LAST        = "intervalLast";
    public static final String KEY_APPID                = "appId";
    public static final String KEY_APPKEY               = "appKey";
    public static final String KEY_SERVERURL            = "serverUrl";
    public static final String KEY_SDK_CLIENT_INFO      = "sdkClientInfo";

    public EventUploadService() {
        super("EventUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            new EventStore().uploadAndRemove(this, intent);
        } catch (EventStore.EventUploadException e) {
            // The failure is only logged, and the service neither rethrows nor reschedules.
            logError("Upload fails by EventUploadException.", e);
        } catch (EventStore.EventRemoveException e) {
            logError(" Remove fails by EventRemoveException", e);
        }
    }

    private void logError(final String description, final Exception e) {
        Log.w(TAG, description, e);
    }
}
