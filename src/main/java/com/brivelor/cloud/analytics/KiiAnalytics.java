/*
 * Holds process-wide SDK configuration in static fields and starts background uploading.
 * initialize checks its arguments and stores the application context, app id, key and server URL.
 * It then starts EventUploadService once, with those values as intent extras, and schedules the
 * same intent through AlarmManager at the configured interval. The Site overload records the site
 * and passes its base URI on. Package classes read the stored values through the getters, and
 * getResult builds a GET to the rule's data endpoint and parses its snapshots into a
 * GroupedResult.
 */
package com.brivelor.cloud.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.aggregationresult.GroupedResult;
import com.brivelor.cloud.analytics.aggregationresult.GroupedResultFactory;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;
import com.brivelor.cloud.analytics.aggregationresult.ResultQueryUtil;
import com.brivelor.cloud.analytics.callback.KiiResultCallback;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.analytics.impl.Config;
import com.brivelor.cloud.analytics.impl.KiiAnalyticsEngine;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.SDKClientInfo;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.cloud.analytics.impl.async.AnalyticsResultTask;
import com.brivelor.cloud.analytics.impl.async.KiiTaskExecutor;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class KiiAnalytics {

	private static final String TAG = "KiiAnalytics";
    /**
     * Maps each region to the base API URL used as serverUrl.
     */
    public static enum Site {
        JP(ConstantValues.BASE_URL_JP)  ,
        US(ConstantValues.BASE_URL_US)  ,
        CN(ConstantValues.BASE_URL_CN)  ,
        SG("https://api-sg.brivelor.com/api");
        private String baseUri = null;
        private Site(final String baseUri){
            this.baseUri = baseUri;
        }
        public String getBaseUri(){
            return baseUri;
        }
    }
    /**
     * These are set by initialize; site is set only by the Site overload.
     */
    static Context context;
    static String serverUrl;
    static String appId;
    static String appKey;
    static Site site;
    private KiiAnalytics(){ 
    }

    public static void initialize(Context context, String appId,
            String appKey, String serverUrl) {
    	if (context == null) {
    		throw new IllegalArgumentException("Context must not be null.");
    	}
        // The application context is kept because a static reference to an Activity would outlive
        // it. It is stored before the string checks, so a call that then throws still leaves
        // context set while isInitialized stays false.
        KiiAnalytics.context = context.getApplicationContext();
        if(TextUtils.isEmpty(appId)|| TextUtils.isEmpty(appKey)|| TextUtils.isEmpty(serverUrl)){
            throw new IllegalArgumentException("appId, appKey, serverUrl must not empty or null!");
        }
        KiiAnalytics.appId = appId;
        KiiAnalytics.appKey = appKey;
        KiiAnalytics.serverUrl = serverUrl;
        Intent intent = new Intent(KiiAnalytics.context, EventUploadService.class);
        intent.putExtra(EventUploadService.KEY_APPID, appId);
        intent.putExtra(EventUploadService.KEY_APPKEY, appKey);
        intent.putExtra(EventUploadService.KEY_SDK_CLIENT_INFO, SDKClientInfo.getSDKClientInfo());
        intent.putExtra(EventUploadService.KEY_SERVERURL, serverUrl);

        // The first upload run starts immediately, before the alarm exists.
        KiiAnalytics.context.startService(intent);
        // A negative configured value is replaced by 60*60*1000 = 3,600,000 ms. Zero skips the
        // alarm, so only the startService run above happens.
        long repeatTime = Config.getEventUploadRepeatTime(KiiAnalytics.context);
        if(repeatTime < 0) {
            repeatTime = ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME;
        }

        Log.v(TAG, "KiiAnalyticsInit, repeatTime :"+repeatTime);

        if(repeatTime > 0) {
            startAlarm(intent, repeatTime);
        }
    }
    public synchronized static void initialize(Context context, String appId,
                                               String appKey, Site site) {
    	// Site is recorded before delegating, so if the other overload throws, the new site stays
    	// stored.
    	if (site == null) {
    		throw new IllegalArgumentException("site must not null!");
    	}
        KiiAnalytics.site = site;
        initialize(context, appId, appKey, site.getBaseUri());
    }
    public static KiiEvent event(String type){
        return new KiiEvent(type);
    }
    /* package*/ static String getServerUrl(){
        return KiiAnalytics.serverUrl;
    }
    /* package*/ static String getAppKey(){
        return KiiAnalytics.appKey;
    }
    /* package*/ static String getAppId(){
        return KiiAnalytics.appId;
    }
    /* package*/ static Context getContext(){
        return KiiAnalytics.context;
    }
    /**
     * Execute analytic and return analytics result
     *
     * @param ruleId Rule Id
     * @param query result query
     * @return grouped result
     */
    public static GroupedResult getResult(final String ruleId, final ResultQuery query)
            throws KiiAnalyticsException {
    	// Throws IllegalStateException before any argument check if initialize has not completed.
    	checkInitialized();
    	
        // Argument check
    	if (TextUtils.isEmpty(ruleId)) throw new IllegalArgumentException("Rule Id must not be null or empty.");

        // add query options
        String url = Utils.path(getServerUrl(), "apps", getAppId(), "analytics", ruleId, "data");
        // A null query leaves the URL without extra parameters.
        if (query != null) url = ResultQueryUtil.addQueryParams(url, query);
        
        // set request header
        HttpGet request = new HttpGet(url);
        request.setHeader("X-Kii-AppID", getAppId());
        request.setHeader("X-Kii-AppKey", getAppKey());
        request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        // This Accept type asks the server for the grouped-result representation that the parsing
        // below expects.
        request.setHeader("Accept", "application/vnd.kii.GroupedAnalyticResult+json");
        
        // execute HTTP request
        ApiResponse response = KiiAnalyticsEngine.httpRequest(request);
        
        // parse response body
        try {
            // A body that is not JSON, or that lacks a "snapshots" array, surfaces as
            // KiiAnalyticsException with the JSONException as cause.
            JSONObject result = new JSONObject(response.body);
            return GroupedResultFactory.createFromSnapshots(result.getJSONArray("snapshots"));
        } catch (JSONException e) {
            throw new KiiAnalyticsException("Group result parse error", e);
        }
    }
    /**
     * Get analytics result asynchronously
     * @param ruleId rule id
     * @param query result query
     * @param callback result callback
     */
    public static void getResult(final String ruleId, final ResultQuery query,
                                 final KiiResultCallback callback) {
        // No checks are made here; the task runs on the shared executor and reports to the
        // callback.
        AnalyticsResultTask task = new AnalyticsResultTask(AnalyticsResultTask.ResultType.GROUPED, ruleId, query, callback);
        KiiTaskExecutor.getInstance().execute(task);
    }
    public static String getSDKVersion() {
        return ConstantValues.SDK_VERSION;
    }
    private static void startAlarm(Intent intent,long time) {
        Log.v(TAG, "Starting alarmmanager with repeatTime :"+time);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
        // service, so later alarm runs carry the extras from the latest initialize.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC does not wake a sleeping device, and inexact repeating lets the system shift
        // firings; the first one is due at once, even though startService has already run.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                time, pIntent);
    }
    
    /**
     * Is SDK initialized or not
     * @return true if initialized
     */
    /* package */ static boolean isInitialized() {
    	// All four values must be non-null; a null site alone does not matter.
    	return context != null && appId != null && appKey != null && serverUrl != null;
    }
    
    /**
     * Throw exception if not initialized
     */
    /* package */ static void checkInitialized() {
    	if (!isInitialized()) throw new IllegalStateException("KiiAnalytics SDK is not initialized");
    }
}
