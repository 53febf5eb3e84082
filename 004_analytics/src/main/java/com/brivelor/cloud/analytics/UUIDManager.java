/*
 * Supplies one identifier per app install. The value is kept in memory and backed by a one-line
 * file in the app's private storage, and a random UUID is created only when neither holds one.
 * getUUID tries the cache, then the file, then generates a value and writes it. The file is opened
 * through the context stored by KiiAnalytics, so initialization must come first.
 */
package com.brivelor.cloud.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.impl.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

class UUIDManager {

    private static final String TAG = "UUIDManager";

    private static final String FILENAME = "genuuid";

    private static String uuidCache = null;

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different UUID.
     */
    @NonNull
    public static synchronized String getUUID() {

        // Both null and an empty string count as missing, including an empty first line read back
        // from the file.
        if (TextUtils.isEmpty(uuidCache)) {
            uuidCache = getStoredUUID();

            if (TextUtils.isEmpty(uuidCache)) {
                uuidCache = UUID.randomUUID().toString();
                storeUUID(uuidCache);
            }
        }

        Log.v(TAG, "return UUID:" + uuidCache);

        return uuidCache;
    }

    private static String getStoredUUID() {
        BufferedReader br = null;
        FileInputStream fis = null;
        String ret = null;

        try {
            fis = KiiAnalytics.getContext().openFileInput(FILENAME);
            br = new BufferedReader(new InputStreamReader(fis));
            // Only the first line is read, and storeUUID writes the value without a line break.
            ret = br.readLine();
        } catch (IOException e) {
            // When file does not exists, new UUID should be generated.
            // Catch the exception and ignore.
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        Log.v(TAG, "read UUID:" + ret);

        return ret;
    }

    private static void storeUUID(String uuid) {
        BufferedWriter br = null;
        FileOutputStream fos = null;

        try {
            fos = KiiAnalytics.getContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            br = new BufferedWriter(new OutputStreamWriter(fos));
            // A failed write is swallowed, so the generated value still serves this process but is
            // not found on disk later.
            br.write(uuid);
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
