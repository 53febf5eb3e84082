/*
 * Reads the event-upload interval from an optional JSON-lines file in the app's private storage,
 * and returns -1 when it cannot be found.
 */
package com.brivelor.cloud.analytics.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    private static final String UPLOAD_CONFIG_FILE =
            "analytics_config.js";

    private static final String UPLOAD_INTERVAL = "upload_interval";

    public static long getEventUploadRepeatTime(@NonNull Context ctx) {
        BufferedReader br = null;
        FileInputStream fis = null;
        long repeatTime = -1;

        try {
            fis = ctx.openFileInput(UPLOAD_CONFIG_FILE);
            br = new BufferedReader(new InputStreamReader(fis));

            String line = null;
            // Each line must be a whole JSON object, and the first one holding upload_interval
            // wins; a line that fails to parse ends the search with -1.
            while ((line = br.readLine()) != null) {
                JSONObject json = new JSONObject(line);
                if (json.has(UPLOAD_INTERVAL)) {
                    repeatTime = json.getLong(UPLOAD_INTERVAL);
                    break;
                }
            }

        } catch (JSONException jse){
        } catch (IOException ioe) {
        } finally {
            Utils.closeSilently(br);
        }

        // -1 means not set, so KiiAnalytics then uses one hour; a value of 0 turns off the
        // repeating alarm there and rescheduling in EventStore.
        return repeatTime;
    }


}
