package com.brivelor.cloud.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.aggregationresult.GroupedResult;
import com.brivelor.cloud.analytics.aggregationresult.GroupedResultFactory;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;
import com.brivelor.cloud.analytics.aggregationresult.ResultQueryUtil;
import com.brivelor.cloud.analytics.callback.KiiResultCallback;
import com.brivelor.cloud.analytics.impl.ApiResponse;
import com.brivelor.cloud.analytics.impl.Config;
import com.brivelor.cloud.analytics.impl.KiiAnalyticsEngine;
import com.brivelor.cloud.analytics.impl.Log;
import com.brivelor.cloud.analytics.impl.SDKClientInfo;
import com.brivelor.cloud.analytics.impl.Utils;
import com.brivelor.cloud.analytics.impl.async.AnalyticsResultTask;
import com.brivelor.cloud.analytics.impl.async.KiiTaskExecutor;
import com.brivelor.cloud.storage.Kii;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Entry point for Kii Analytics.
 *
 * This class provides methods to set event data and to fetch result of
 * user aggregation.
 */
public class KiiAnalytics {

    private static final String TAG = "KiiAnalytics";

    static String mAppId;

    static String mAppKey;

    static String mServerUrl;
    
    static Context mContext;

    static Site mSite;

    private KiiAnalytics() {
    }

    /**
     * Initialize KiiAnalytics. Background task
     * to upload event data to the server also
     * runs from this method.
     *
     * @param context context of the application
     * @param appId application ID issued by Kii Cloud
     * @param appKey application key issued by Kii Cloud
     * @param serverUrl base URL of the server.
     */
    static void initialize(
            Context context, String appId, String appKey, String serverUrl) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // The application context is kept instead of the caller's, so a static field does not hold
        // an Activity alive.
        mContext = context.getApplicationContext();

        if (TextUtils.isEmpty(appId)
                ||TextUtils.isEmpty(appKey)
                ||TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException(
                    "appId, appKey, serverUrl must not empty or null!");
        }
        mAppId = appId;
        mAppKey = appKey;
        mServerUrl = serverUrl;

        // The same intent carries the credentials to the upload service and later to the alarm, so
        // the service can work without reading these static fields.
        Intent intent = new Intent(mContext, EventUploadService.class);
        intent.putExtra("appId", mAppId);
        intent.putExtra("appKey", mAppKey);
        intent.putExtra("sdkClientInfo", SDKClientInfo.getSDKClientInfo());
        intent.putExtra("serverUrl", mServerUrl);

        mContext.startService(intent);

        // A negative value means no interval was configured; zero disables the repeating alarm,
        // though the service is still started once above.
        long repeatTime = Config.getEventUploadRepeatTime(mContext);

        // Set default to 1 hour if repeatTime has not set
        if (repeatTime < 0) {
            // 60 * 60 * 1000 ms is one hour.
            repeatTime = 60 * 60 * 1000L;
        }

        Log.v(TAG, "KiiAnalyticsInit, repeatTime :" + repeatTime);
        if (repeatTime > 0) {
            setAlarm(intent, repeatTime);
        }
    }

    /**
     * Stores the site before delegating, so mSite is set even if the inner initialize then throws
     * on an empty appId or appKey.
     */
    static synchronized void initialize(
            Context context, String appId, String appKey, Site site) {

        if (site == null) {
            throw new IllegalArgumentException("site must not null!");
        }
        mSite = site;
        String serverUrl = site.getBaseUri();
        initialize(context, appId, appKey, serverUrl);
    }

    /**
     * Create KiiEvent object with specified event type.
     *
     * @param eventType event type
     * @return KiiEvent object
     */
    @NonNull
    public static KiiEvent event(@NonNull String eventType) {
        return new KiiEvent(eventType);
    }

    /**
     * Get aggregation result of previous analytics rule.
     *
     * @param ruleId ID of analytics rule
     * @param query query parameters
     * @return Grouped result
     */
    @NonNull
    public static GroupedResult getResult(@NonNull String ruleId, @Nullable ResultQuery query)
            throws KiiAnalyticsException{

        // Throws IllegalStateException before any network work if initialize has not run.
        KiiAnalytics.checkInitialize();

        if (TextUtils.isEmpty(ruleId)) {
            throw new IllegalArgumentException("Rule Id must not be null or empty.");
        }

        String url = Utils.path(KiiAnalytics.getBaseUrl(), "apps",
                KiiAnalytics.getAppId(), "analytics", ruleId, "data");

        // A null query sends the request without parameters.
        if (query != null) {
            url = ResultQueryUtil.addQueryParams(url, query);
        }

        HttpGet request = new HttpGet(url);

        request.setHeader("X-Kii-AppID", KiiAnalytics.getAppId());
        request.setHeader("X-Kii-AppKey", KiiAnalytics.getAppKey());
        request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        request.setHeader("Accept", "application/vnd.kii.GroupedAnalyticResult+json");

        ApiResponse resp = KiiAnalyticsEngine.httpRequest(request);

        // A response body that is not JSON, or has no "snapshots" array, surfaces as
        // KiiAnalyticsException.
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(resp.body);
            JSONArray snapshots = respObj.getJSONArray("snapshots");
            return GroupedResultFactory.createFromSnapshots(snapshots);
        } catch (JSONException e) {
            throw new KiiAnalyticsException("Group result parse error", e);
        }
    }

    /**
     * Asynchronously get aggregation result of previous analytics rule.
     *
     * @param ruleId ID of analytics rule.
     * @param query query parameters. If you want to specify none of query parameters
     *              set {@code null} to {@code query}.
     * @param callback KiiResultCallback object.
     */
    public static void getResult(@NonNull String ruleId, @Nullable ResultQuery query,
                                @NonNull KiiResultCallback callback) {
        // Runs on KiiTaskExecutor; the result or error is delivered through the callback instead
        // of being thrown.
        AnalyticsResultTask task =
                new AnalyticsResultTask(AnalyticsResultTask.ResultType.GROUPED, ruleId, query, callback);
        KiiTaskExecutor.getInstance().execute(task);
    }

    // Kept for compatibility
    @Deprecated
    static String getSDKVersion() {
      return Kii.getSDKVersion();
    }

    static String getBaseUrl() {
        return mServerUrl;
    }

    static String getAppKey() {
        return mAppKey;
    }

    static String getAppId() {
        return mAppId;
    }

    static Context getContext() {
        return mContext;
    }

    public enum Site {
        JP("https://api-jp.brivelor.com/api"),
        US("https://api.brivelor.com/api"),
        CN("https://api-cn2.brivelor.com/api"),
        SG("https://api-sg.brivelor.com/api"),
        CN3("https://api-cn3.brivelor.com/api");

        private String mBaseUri = null;

        private Site(String baseUri) {
            mBaseUri = baseUri;
        }

        private String getBaseUri() {
            return mBaseUri;
        }
    }

    private static void setAlarm(Intent intent, long repeatTime) {
        Log.v(TAG, "Starting alarmmanager with repeatTime :" + repeatTime);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service, so calling
        // initialize again leaves one alarm instead of two.
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC does not wake the device; the first run is due now and later runs come roughly every
        // repeatTime ms.
        am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), repeatTime, pi);
    }

    /**
     * Returns if initialized or not
     */
    static boolean isInitialized() {
        // mSite is not checked, so initializing with a URL string alone still counts as
        // initialized.
        return mContext != null
            && mAppId != null
            && mAppKey != null
            && mServerUrl != null;
    }

    /**
     * Checks the SDK is initialized. If not, throws IllegalStateException
     */
    static void checkInitialize() {
        if (!KiiAnalytics.isInitialized()) {
            throw new IllegalStateException(
                    "KiiAnalytics SDK is not initialized");
        }

    }
}
