/*
 * Checks access off the UI thread. doInBackground sends the app's Cubeacon id and key as headers
 * in a GET to the given URL and reads the first line of the answer. onPostExecute then hands the
 * result to the callback on the UI thread.
 */
package com.obnono.cubeacon;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The kill switch: asks the Cubeacon service whether this app may use the SDK. Only an answer
 * "true" with status 200 grants; any failure, timeout or other answer refuses.
 */
class BillingCheckTask extends AsyncTask<Void, Void, Boolean> {

    interface ResultCallback {
        void onResult(Boolean granted);
    }

    private final ResultCallback callback;
    private final String url;

    BillingCheckTask(ResultCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With both 10 s timeouts, an unreachable server ends as a refusal instead of blocking
            // the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            CBApp app = CBApp.getInstance();
            connection.setRequestProperty("X-Cubeacon-ID", app.cubeaconId);
            connection.setRequestProperty("X-Cubeacon-Key", app.cubeaconKey);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String answer = reader.readLine();
            reader.close();
            // The comparison is exact after trimming: " true " grants, while "TRUE", "yes" or an
            // empty body refuses.
            return "true".equals(answer == null ? null : answer.trim());
        } catch (Exception e) {
            CubeaconLog.error("Kill switch check failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean granted) {
        // Boolean.TRUE.equals turns a null result into false, so the callback only ever sees true
        // or false.
        callback.onResult(Boolean.TRUE.equals(granted));
    }
}
