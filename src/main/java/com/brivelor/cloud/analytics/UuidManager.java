/*
 * Gives the app one UUID string that survives restarts. getUuid returns a value cached in a static
 * field; failing that, it reads the first line of a private file; only if that yields null or an
 * empty string does it generate a random UUID and write it back. The synchronized getUuid is the
 * only entry point, and its cache is shared by every caller in the process. Both file helpers
 * swallow their errors, so a failed write leaves a new UUID valid only for the current process.
 */
package com.brivelor.cloud.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.brivelor.cloud.storage.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * An UuidManager is responsible for generating and persisting a UUID.
 */
class UuidManager {
    private static final String LOG_TAG = "UUIDManager";

    private static final String UUID_FILE_NAME = "genuuid";

    /**
     * Null until the first getUuid call sets it. It is never cleared, so later calls skip the
     * file.
     */
    private static String cachedUuid = null;

    /**
     * Get the UUID, reading it from file or generating a new one if none is stored.
     * 
     * @return the UUID
     */
    public static synchronized String getUuid() {
        if (TextUtils.isEmpty(cachedUuid)) {
            // The read result is assigned to the cache before the emptiness check, so a stored
            // UUID is kept without writing the file again.
            if (!TextUtils.isEmpty((cachedUuid = readUuidFile()))) {
                // Is already not empty
            } else {
                cachedUuid = UUID.randomUUID().toString();
                writeUuidFile(cachedUuid);
            }
        }
        Log.v(LOG_TAG, "return UUID:" + cachedUuid);
        return cachedUuid;

    }

    private static String readUuidFile() {
        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        String readLine = null;

        try {
            fis = KiiAnalytics.getContext().openFileInput(UUID_FILE_NAME);
            bufferedReader = new BufferedReader(new InputStreamReader(fis));
            readLine = bufferedReader.readLine();
        } catch (IOException e) {
            // ignore
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        Log.v(LOG_TAG, "read UUID:" + readLine);
        return readLine;
    }

    private static void writeUuidFile(String uuid) {
        BufferedWriter bufferedWriter = null;
        FileOutputStream fos = null;

        try {
            fos = KiiAnalytics.getContext().openFileOutput(UUID_FILE_NAME, Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(uuid);
        } catch (IOException e) {
            // ignore
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
