package com.brivelor.cloud.analytics;

import android.text.TextUtils;

import com.brivelor.cloud.analytics.callback.KiiEventCallback;
import com.brivelor.cloud.analytics.impl.EventStore;
import com.brivelor.cloud.analytics.impl.KiiAnalyticsEngine;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.cloud.analytics.impl.async.EventTask;
import com.brivelor.cloud.analytics.impl.async.KiiTaskExecutor;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link KiiEvent} encapsulate custom event. you can push event to Kii Analytics engine or
 * upload immediately. Pushed events are stored on the device by the event store.
 * In case of push, minimal-set of meta data is set
 * automatically by {@link KiiAnalytics} engine.
 * <code>
 * KiiEvent kiiEvent = KiiAnalytics.event("end the first mission");
 * kiiEvent.set("level", 7);
 * kiiEvent.set("char_id", "3");
 * kiiEvent.push(callback);
 * </code>
 */
public final class KiiEvent extends JsonBase{

    private static final String TAG = "KiiEvent";
    /**
     * -1 marks a time that is not set. The constructor always sets triggeredAt, and uploadedAt is
     * set only by upload().
     */
    long triggeredAt = -1;
    long uploadedAt = -1;
    String type;
    //Rule: [a-zA-Z][a-zA-Z0-9_]{1,64}
    //Description:  Must have minimum of 1 length and max of 64 length(including first character)
    private final static Pattern keyPattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,63}$");

    //Rule: ^\\S.*, ^\\S - no white spaces at begining
    private final static Pattern typePattern = Pattern.compile("^\\S.*");
     /* package */ KiiEvent(final String type) {
        // The constructor throws KiiAnalyticsFormatException for a bad type, so an invalid event
        // is never created.
        validateType(type);
        this.type = type;
        mJSON = new JSONObject();
        triggeredAt = System.currentTimeMillis();
    }

    /**
     * Push the event to Kii Analytics engine asynchronously. Return the result
     * by callback.
     * 
     * @param callback Result callback
     */
    public void push(final KiiEventCallback callback) {
        EventTask task = new EventTask(EventTask.TaskType.PUSH, this, callback);
        KiiTaskExecutor.getInstance().execute(task);
    }

    /**
     * Push the event to Kii Analytics engine. IOException is thrown when push is not success
     * @throws IOException raise if saving the event fails
     */
    public void push() throws IOException {
        // The reserved "_" keys are written into the same JSON that user values go into. A second
        // push or upload overwrites them, and set() cannot add them because keys must start with a
        // letter.
        KiiAnalytics.checkInitialized();
        String uuid = UuidManager.getUuid();
        try {
            mJSON.put( "_deviceID", uuid);
            mJSON.put( "_triggeredAt", this.triggeredAt);
            mJSON.put( "_type", this.type);
            Log.v(TAG, "Event json:"+this.toJson().toString());
        } catch (JSONException e) {
            // never reach here
            throw new RuntimeException("Unexpected error!", e);
        }
        EventStore inst = new EventStore();
        // The event is only stored here. The EventUploadService sends stored events later.
        inst.save(KiiAnalytics.getContext(), this);
    }
    public JSONObject toJson(){
        return this.mJSON;
    }
    /**
     * Upload the event.
     * 
     * @throws KiiAnalyticsException
     */
    public void upload() throws KiiAnalyticsException{
    	KiiAnalytics.checkInitialized();

    	// event URI
    	String requestUri = Utils.path(KiiAnalytics.getServerUrl(), "apps", KiiAnalytics.getAppId(), "event");
    	HttpPost request = new HttpPost(requestUri);
    	
    	// set http header
    	request.setHeader("X-Kii-AppID", KiiAnalytics.getAppId());
    	request.setHeader("X-Kii-AppKey", KiiAnalytics.getAppKey());

    	// set request body
    	String uuid = UuidManager.getUuid();
    	// The upload time is set on every call, so after a retry it is the time of the last
    	// attempt.
    	uploadedAt = System.currentTimeMillis();
    	try {
    		mJSON.put( "_deviceID", uuid);
    		mJSON.put( "_triggeredAt", triggeredAt);
    		mJSON.put( "_uploadedAt", uploadedAt);
    		mJSON.put( "_type", this.type);
    	} catch (JSONException e) {
    		throw new RuntimeException("Unexpected error!", e);
    	}
    	
    	String body = mJSON.toString();
    	Log.v(TAG, "request body: " + body);
    	
    	// set default
    	StringEntity entity = null;
    	try {
    		entity = new StringEntity(body, "UTF-8");
    	} catch (UnsupportedCharsetException e) {
    		throw new RuntimeException("Unexpected error!", e);
    	}
    	// set content type
    	entity.setContentType("application/vnd.kii.EventRecord+json");
    	request.setEntity(entity);

    	// execute HTTP request
    	KiiAnalyticsEngine.httpRequest(request);
    	return;
    }

     /**
     * Upload the event asynchronously. Return the result by callback.
     * 
     * @param callback Result callback
     */
    public void upload(final KiiEventCallback callback) {
        EventTask task = new EventTask(EventTask.TaskType.UPLOAD, this, callback);
        KiiTaskExecutor.getInstance().execute(task);
    }

    /**
     * validate key whether the format is valid or not
     *
     * @throws  KiiAnalyticsFormatException raise if key format not matches
     */
    static public void validateKey(String key) throws KiiAnalyticsFormatException {
        if( !isValidKey(key)) {
            String message = "Invalid key format. should be ^[a-zA-Z][a-zA-Z0-9_]{1-64}";
            // The message for an empty key takes the place of the format message, so null and ""
            // are reported apart from a bad pattern.
            if(TextUtils.isEmpty(key)) {
                message = "key should not be null or empty";
            }
            throw new KiiAnalyticsFormatException(message);
        }
    }

    static public boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        Matcher match = keyPattern.matcher(key);
        return match.matches();
    }

    static public void validateType(String type) throws KiiAnalyticsFormatException {
        if(!isValidType(type)) {
            throw new KiiAnalyticsFormatException("Invalid type format. does not maches with \"^\\S.*\" or length is more than 128 bytes.");
        }
    }

    static public boolean isValidType(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        Matcher match = typePattern.matcher(type);
        if(! match.matches() ) {
            return false;
        }

        //byte length in the default charset
        if(getByteLength(type) > 128) {
            return false;
        }

        return true;
    }

    private static int getByteLength(String string) {
        byte[] utf8Bytes = string.getBytes();
        return utf8Bytes.length;
    }

}
