package com.brivelor.cloud.analytics.impl;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class could be used for logging the scheduled event upload interval to
 * file.
 */
public class IntervalLogger {
    private static final String LOG_FILE_NAME = "interval.log";
    private static final String INTERVAL_KEY = "interval";

    /**
     * This method logs alarmed interval to file.
     */
    public static void logScheduledInterval(Context context, long interval)
            throws IOException, JSONException {
        BufferedWriter bw = null;

        try {
            FileOutputStream fos;

            // Log intervalLast
            fos = context.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            // Write the interval as JSON
            JSONObject intervalJson = new JSONObject();
            intervalJson.put(INTERVAL_KEY, interval);
            // No newline is written; the file holds one JSON object.
            bw.write(intervalJson.toString());
        } finally {
            Utils.closeSilently(bw);
        }

    }

}
