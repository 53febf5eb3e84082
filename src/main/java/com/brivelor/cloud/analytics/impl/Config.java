/*
 * Reads the upload interval setting from a private app file in which each line is a separate JSON
 * object. It returns the first upload_interval value found, or -1 when the file, the key or a
 * readable long value is absent.
 */
package com.brivelor.cloud.analytics.impl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private static final String CONFIG_FILE_NAME = "analytics_config.js";

    private static final String UPLOAD_INTERVAL_KEY = "upload_interval";

    public static long getEventUploadRepeatTime(Context context) {
        FileInputStream fis;
        BufferedReader reader = null;
        long ret = -1;

        try {
            fis = context.openFileInput(CONFIG_FILE_NAME);
            reader = new BufferedReader(new InputStreamReader(fis));
            String str = null;
            // A line that is not valid JSON ends the whole search, because the JSONException is
            // caught outside the loop, so later lines are not read.
            while ((str = reader.readLine()) != null) {
                JSONObject jo = new JSONObject(str);
                if (jo.has(UPLOAD_INTERVAL_KEY)) {
                    ret = jo.getLong(UPLOAD_INTERVAL_KEY);
                    break;
                }
            }
        } catch (JSONException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            Utils.closeSilently(reader);
        }

        return ret;
    }
}
