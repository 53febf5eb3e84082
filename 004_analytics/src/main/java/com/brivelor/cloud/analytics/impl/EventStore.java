/*
 * Queues analytics events as one JSON object per line in a private file and uploads them in
 * batches. save appends lines, and uploadAndRemove reads up to 50 lines and posts them. Only when
 * the server accepts them, or rejects them with a validation error, is the file rewritten without
 * that batch, through a temp file and a backup copy. After each cycle the remaining line count and
 * the current interval are stored in the intent extras, and a new alarm is set whose interval
 * halves or doubles with how many events arrived since the previous cycle. The batch size kept in
 * linesRead links prepareEvents to remove, so both must run on the same instance, in that order.
 */
package com.brivelor.cloud.analytics.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.ConstantValues;
import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.analytics.KiiEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {

    private static final String TAG = "EventStore";

    private static String FILENAME = "event.txt";

    /**
     * Holds the original queue file during the swap in renameTmpToOriginal so that it can be
     * restored.
     */
    private static String CP_FILENAME = "cp-event.txt";

    /**
     * Receives the lines kept by remove before it replaces the queue file.
     */
    private static String TMP_FILENAME = "tmp-event.txt";

    // The number of lines that the last prepareEvents took, which remove drops.
    private int linesRead;

    /**
     * Appends in MODE_APPEND so that earlier queued events stay; each event takes exactly one
     * line, which the line-based reading and counting rely on.
     */
    public void save(@NonNull Context ctx, @NonNull KiiEvent event)
            throws IOException {
        BufferedWriter br = null;
        FileOutputStream fos = null;

        try {
            fos = ctx.openFileOutput(FILENAME, Context.MODE_APPEND);
            br = new BufferedWriter(new OutputStreamWriter(fos));

            br.write(event.toJson().toString());
            br.newLine();

        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    public void uploadAndRemove(@NonNull Context ctx, @NonNull Intent intent)
            throws EventUploadException, EventRemoveException {

        JSONArray eventArray = null;
        ApiResponse response = null;

        // Counted before this cycle's removal and compared with the count stored after the last
        // one. For example, 10 lines left last time and 35 now give eventAdded 25. The extra
        // defaults to 0, so on a first run every line counts as added.
        int currentTotal = totalEventInCache(ctx);
        int totalAfterLastCycle = intent.getIntExtra("totalEventsLast", 0);
        int eventAdded = currentTotal - totalAfterLastCycle;

        try {
            eventArray = prepareEvents(ctx);
            if (eventArray.length() <= 0) {
                // Returning here still runs the finally block: with no response nothing is
                // removed, but the count is stored and the next upload is rescheduled.
                return;
            }

            String appId = intent.getStringExtra("appId");
            String appKey = intent.getStringExtra("appKey");
            String baseUrl = intent.getStringExtra("serverUrl");
            String sdkClientInfo = intent.getStringExtra("sdkClientInfo");

            String url = Utils.path(baseUrl, "apps", appId, "events");

            HttpPost request = new HttpPost(url);
            request.setHeader("X-Kii-AppID", appId);
            request.setHeader("X-Kii-AppKey", appKey);
            request.setHeader("X-Kii-SDK", sdkClientInfo);

            String requestEntity = eventArray.toString();
            Log.v(TAG, "request body: " + requestEntity);

            StringEntity entity = new StringEntity(requestEntity, "UTF-8");
            entity.setContentType("application/vnd.kii.EventRecordList+json");
            request.setEntity(entity);

            response = KiiAnalyticsEngine.sendRequest(request);
            // A null response skips this check, and the finally block then keeps the batch.
            if (response != null && response.status >= 300) {
                KiiAnalyticsException exp =
                        new KiiAnalyticsException("Bad response from server", null, response.status, response.body);
                throw new EventUploadException("Event upload error", exp);
            }

        } catch (IOException ioe) {
            throw new EventUploadException("Event upload error", ioe);
        } finally {
            // Runs whether the upload succeeded or threw. A 400 validation failure therefore both
            // removes the batch and still propagates EventUploadException. An EventRemoveException
            // thrown here replaces any earlier exception and skips the rescheduling below.
            if(isEventsRemovable(response)) {
                try {
                    remove(ctx);
                } catch (IOException ioe) {
                    throw new EventRemoveException("Event remove error", ioe);
                }
            }

            // Stored after removal so that the next cycle's eventAdded counts only lines appended
            // from now on.
            int total = totalEventInCache(ctx);
            intent.putExtra("totalEventsLast", total);
            rescheduleEventUpload(ctx,intent, eventAdded);
        }
    }

    public class EventUploadException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventUploadException(@Nullable String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    public class EventRemoveException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventRemoveException(@Nullable String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns the number of lines in the queue file, and 0 when the file is missing or cannot be
     * read.
     */
    private int totalEventInCache(Context ctx) {
        BufferedReader br = null;
        FileInputStream fis = null;
        int eventCount = 0;

        try {
            fis = ctx.openFileInput(FILENAME);
            br = new BufferedReader(new InputStreamReader(fis));
            while(br.readLine() != null) {
                eventCount++;
            }

        } catch (IOException e){
            eventCount = 0;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }

        return eventCount;
    }

    /**
     * A missing response keeps the batch for a retry; any status below 300, or an all-events
     * validation failure, discards it.
     */
    private boolean isEventsRemovable(ApiResponse res) {
        if (res == null) {
            return false;
        }
        //< 300 means event has been uploaded
        return (res.status < 300) || isAllEventFailed(res);
    }

    private boolean isAllEventFailed(ApiResponse res) {
        // Ignore HTTP 400 validation error which can't be fixed by re-upload.
        if ( res.status != 400 ) {
            return false;
        }
        // A 400 without a content type, or with a different one, keeps the events for another
        // upload.
        if ( TextUtils.isEmpty(res.contentType) ) {
            return false;
        }
        // Lowercasing with an English locale keeps the prefix comparison stable under locales with
        // different case rules, such as Turkish.
        return res.contentType.toLowerCase(java.util.Locale.ENGLISH)
                .startsWith("application/vnd.kii.eventvalidationexception+json");
    }

    /**
     * Reads at most 50 lines and stamps each parsed event with the current time under _uploadedAt;
     * a missing file yields an empty array.
     */
    private JSONArray prepareEvents(Context ctx) throws IOException {
        JSONArray array = new JSONArray();
        BufferedReader br = null;
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(FILENAME);
            br = new BufferedReader(new InputStreamReader(fis));

            // Batches are capped at 50 lines; remove drops the lines taken here.
            for(int i = 0; i < 50; i++) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // Counts every line read, including lines that fail to parse and are left out of
                // the array, so remove drops those too; with 120 lines queued this ends at 50.
                linesRead = i + 1;

                try {
                    // An unparsable line is skipped silently rather than failing the whole batch.
                    JSONObject json = new JSONObject(line);
                    json.put("_uploadedAt", System.currentTimeMillis());
                    array.put(json);

                } catch (JSONException e) {
                }
            }

        } catch (FileNotFoundException e) {
            Log.w(TAG, "Event file has not found");
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return array;
    }

    private void remove(Context ctx) throws IOException {
        BufferedReader br = null;
        FileInputStream fis = null;
        BufferedWriter bw = null;
        FileOutputStream fos = null;

        try {
            fis = ctx.openFileInput(FILENAME);
            br = new BufferedReader(new InputStreamReader(fis));
            fos = ctx.openFileOutput(TMP_FILENAME, Context.MODE_PRIVATE);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            String line = null;

            int i = 0;
            while((line = br.readLine()) != null) {
                i++;
                // Lines after the uploaded batch are copied to the temp file.
                if(i > linesRead) {
                    bw.write(line);
                    bw.newLine();
                }
            }

        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        // Called only after both streams are closed, so the temp file is complete before it is
        // renamed.
        renameTmpToOriginal(ctx);
    }

    /**
     * Swaps in the temp file through a backup. The queue is first renamed to the copy name, and if
     * renaming the temp file then fails, the copy is moved back into place.
     */
    private void renameTmpToOriginal(Context ctx) throws IOException {
        File orig = new File(ctx.getFilesDir(), FILENAME);
        File origCopy = new File(ctx.getFilesDir(), CP_FILENAME);

        renameFile(orig, origCopy);
        File tmp = new File(ctx.getFilesDir(), TMP_FILENAME);
        try {

            renameFile(tmp, orig);

        } catch (IOException ioe) {
            Log.w(TAG, "Rename tmp to original fails, restore from backup");
            renameFile(origCopy, orig);
        }

        // Deleted in both outcomes; after a restore the copy no longer exists and deleteFile does
        // nothing.
        deleteFile(ctx, origCopy);
    }

    /**
     * File.renameTo reports failure only through its return value, which is turned into an
     * IOException here.
     */
    private void renameFile(File orig, File rename) throws IOException {
        boolean ret = orig.renameTo(rename);
        if (!ret) {
            throw new IOException(
                    "fail to rename file " + orig.getAbsolutePath());
        }
    }

    private void deleteFile(Context ctx, File file) throws IOException {
        if (file.exists()) {
            // Context.deleteFile takes a name within the app's files directory, so only the file
            // name is passed.
            boolean ret = ctx.deleteFile(file.getName());
            if (!ret) {
                throw new IOException(
                        "fail to delete file " + file.getName());
            }
        }
    }

    private static void setAlarm(Context ctx, Intent intent, long repeatTime) {
        Log.v(TAG, "Starting alarmmanager with repeatTime :" + repeatTime);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(ctx, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The first run comes one interval from now, unlike the alarm in KiiAnalytics, which
        // starts at once. FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent so that the
        // new extras are the ones delivered.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + repeatTime,
                repeatTime, pi);
    }

    private void rescheduleEventUpload(Context ctx, Intent intent, int eventAdded) {

        // Starts from the interval used in the last cycle, or from the maximum when none has been
        // stored yet.
        long interval = intent.getLongExtra("intervalLast", ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME);
        interval = getInterval(ctx, interval, eventAdded);
        Log.v(TAG, "Event Added :" + eventAdded + "Interval is :" + interval);

        // A configured value of 0 stops further uploads from being scheduled, while the -1 default
        // still reschedules.
        if (Config.getEventUploadRepeatTime(ctx) != 0) {
            // Saved in the intent before the alarm is built so that the next cycle reads it back
            // as intervalLast.
            intent.putExtra("intervalLast", interval);
            setAlarm(ctx, intent, interval);
        }
    }

    /**
     * Halves the interval when at least MAX_EVENT_PER_SESSION events arrived, doubles it when
     * fewer than that minus MARGIN arrived, and leaves it unchanged in between. For example, 4
     * hours becomes 2 under heavy load or 8 under light load, before clamping to the MIN and MAX
     * repeat times.
     */
    private long getInterval(Context ctx, long interval, int eventAdded) {
        if (eventAdded >= ConstantValues.MAX_EVENT_PER_SESSION) {
            interval = interval / 2;
        } else if (eventAdded < ConstantValues.MAX_EVENT_PER_SESSION - ConstantValues.MARGIN) {
            interval = interval * 2;
        }

        if (interval > ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME) {
            interval = ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME;
        } else if (interval < ConstantValues.MIN_EVENT_UPLOAD_REPEAT_TIME) {
            interval = ConstantValues.MIN_EVENT_UPLOAD_REPEAT_TIME;
        }

        return interval;
    }
}
