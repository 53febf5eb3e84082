/*
 * Buffers analytics events in a private file, one JSON object per line, and uploads them in
 * batches. save appends events. uploadAndRemove takes its settings from the service intent's
 * extras, reads up to 50 lines, and posts them. On success or a validation rejection,
 * removeUploadedEvents copies the remaining lines to a temp file and swaps it in through a backup
 * rename. The field linesRead carries the batch size between those two steps, so they must run on
 * one instance in that order. Afterwards the event count and the new interval are put back into
 * the intent for the next alarm.
 */
package com.brivelor.cloud.analytics.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import com.brivelor.cloud.analytics.ConstantValues;
import com.brivelor.cloud.analytics.EventUploadService;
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

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    private static final String LOG_TAG = "EventStore";

    /**
     * All three names resolve in the app's private files directory; the backup and temp files
     * exist only while a replacement is in progress.
     */
    private static String eventFileName = "event.txt";
    private static String backupFileName = "cp-event.txt";
    private static String tmpFileName = "tmp-event.txt";

    /** The number of lines that the last readEvents took, which removeUploadedEvents drops. */
    private int linesRead;

    /**
     * An EventUploadException is thrown when some error occurred during upload
     * process.
     */
    public class EventUploadException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventUploadException(final String detailMessage, final Throwable cause) {
            super(detailMessage, cause);
        }
    };

    /**
     * An EventRemoveException is thrown when some error occurred during remove
     * process.
     */
    public class EventRemoveException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventRemoveException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /**
     * This method stores the event to local file.
     * 
     * @param ctx
     * @param event
     * @throws IOException
     */
    public void save(Context ctx, KiiEvent event) throws IOException {
        BufferedWriter bw = null;
        try {
            FileOutputStream fos;
            // MODE_APPEND keeps earlier events. Each event becomes one line, the unit that
            // readEvents, countEvents and removeUploadedEvents all count by.
            fos = ctx.openFileOutput(eventFileName, Context.MODE_APPEND);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            JSONObject kiiEvent = event.toJson();
            String kiiEventStr = kiiEvent.toString();
            bw.write(kiiEventStr);
            bw.newLine();

        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Upload events to server and remove it if needed.
     */
    public void uploadAndRemove(Context ctx, Intent serviceIntent)
            throws EventUploadException, EventRemoveException {
        ApiResponse apiResponse = null;
        // eventsAdded is the growth since the previous run, whose post-removal count was stored in
        // the intent. For example, 30 then and 75 now gives 45; with no stored count it is the
        // whole file.
        int totalEventsNow = countEvents(ctx);
        int totalEventsLast = serviceIntent.getIntExtra("totalEventsLast", 0);
        int eventsAdded = totalEventsNow - totalEventsLast;

        try {
            JSONArray events = readEvents(ctx);

            // Returning here still runs the finally block. apiResponse is null, so nothing is
            // removed, but the count is stored and the next upload is scheduled.
            if (events.length() <= 0)
                return; // Nothing to do!

            // Prepare header
            String appId = serviceIntent.getStringExtra("appId");
            String appKey = serviceIntent.getStringExtra("appKey");
            String serverUrl = serviceIntent.getStringExtra("serverUrl");
            String sdkInfo = serviceIntent.getStringExtra("sdkClientInfo");
            String reqUrl = Utils.path(serverUrl, "apps", appId, "events");

            HttpPost post = new HttpPost(reqUrl);
            post.setHeader("X-Kii-AppID", appId);
            post.setHeader("X-Kii-AppKey", appKey);
            post.setHeader("X-Kii-SDK", sdkInfo);

            // Prepare body
            String body = events.toString();
            Log.v(LOG_TAG, "request body: " + body);
            StringEntity reqEntity = new StringEntity(body, "UTF-8");
            reqEntity.setContentType("application/vnd.kii.EventRecordList+json");
            post.setEntity(reqEntity);
            apiResponse = KiiAnalyticsEngine.sendRequest(post);
            
            // A null response is not reported as an error, yet shouldRemoveEvents does not treat
            // it as success either, so the batch stays in the file for the next run.
            if (apiResponse == null || apiResponse.status < 300) {
                // No response or successful response: nothing to report
            } else {
                // Bad response
                KiiAnalyticsException cause = new KiiAnalyticsException("Bad response from server",
                        null, apiResponse.status, apiResponse.body);
                // The finally block still runs after this throw, so a 400 validation rejection
                // removes the batch even though the caller receives an error.
                throw new EventUploadException("Event upload error", cause);
            }
        } catch (IOException e) {
            // IO error happened. Do not remove event data.
            throw new EventUploadException("Event upload error", e);
        } finally {
            // Remove uploaded event data from file
            if (shouldRemoveEvents(apiResponse)) {
                try {
                    this.removeUploadedEvents(ctx);
                } catch (IOException e) {
                    // Throwing here leaves the finally block early, so the count is not updated
                    // and no new alarm is set.
                    throw new EventRemoveException("Event remove error", e);
                }
            }

            // set interval
            serviceIntent.putExtra("totalEventsLast", this.countEvents(ctx));
            // The count saved just above is taken after removal, so the next run's eventsAdded
            // measures only events saved from now on. Scheduling happens even while an upload
            // exception is propagating.
            scheduleNextUpload(ctx, serviceIntent, eventsAdded);
        }
    }
    
    /**
     * Events are removed on any status below 300 and on a 400 validation rejection, so events the
     * server refuses as invalid are not resent forever. Other error statuses and a missing
     * response keep them.
     */
    private boolean shouldRemoveEvents(ApiResponse response) {
        if (response == null)
            return false;
        if (response.status < 300) {
            return true;
        }
        if (isValidationError(response))
            return true;
        return false;
    }

    private static final String VALIDATION_EXCEPTION_CT = "application/"
            + "vnd.kii.eventvalidationexception+json";

    /**
     * Lower-casing and a prefix match let content types that carry parameters, such as a charset,
     * still match.
     */
    private boolean isValidationError(ApiResponse response) {
        if (response.status != 400)
            return false;
        if (TextUtils.isEmpty(response.contentType))
            return false;
        return response.contentType.toLowerCase().startsWith(VALIDATION_EXCEPTION_CT);
    }

    /**
     * Reads at most 50 lines from the start of the file and stamps each parseable event with the
     * current time as _uploadedAt. linesRead counts every line read, unparseable ones included, so
     * removal drops those too: 70 lines give 50, 12 lines give 12. A missing file yields an empty
     * array and leaves linesRead unchanged.
     */
    private JSONArray readEvents(Context context) throws IOException {
        JSONArray events = new JSONArray();
        BufferedReader reader = null;
        try {
            FileInputStream fis = context.openFileInput(eventFileName);
            reader = new BufferedReader(new InputStreamReader(fis));

            // At most 50 events per request
            for (int i = 0; i < 50; i++) {
                String line = reader.readLine();
                if (line == null)
                    break;
                linesRead = i + 1;

                try {
                    JSONObject event = new JSONObject(line);
                    event.put("_uploadedAt", System.currentTimeMillis());
                    events.put(event);
                } catch (JSONException e) {
                    // Ignore bad JSON string
                    continue;
                }
            }
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "Event file has not found");
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return events;
    }

    /**
     * Drops the lines that readEvents took, on the assumption that the file has not lost lines
     * since then; lines appended in between are kept.
     */
    private void removeUploadedEvents(Context context) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // Open file for reading
            FileInputStream fis = context.openFileInput(eventFileName);
            reader = new BufferedReader(new InputStreamReader(fis));

            // Open file for writing
            FileOutputStream fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(fos));

            String currentLine = null;
            int currentLineNum = 0;
            while ((currentLine = reader.readLine()) != null) {
                currentLineNum++;
                // Skip the lines that were uploaded
                if (currentLineNum <= linesRead) {
                    continue;
                }
                writer.write(currentLine);
                writer.newLine();
            }
        } finally {
            if (reader != null)
                reader.close();
            if (writer != null)
                writer.close();
        }

        // Replace event file to updated one
        replaceEventFile(context);
    }

    /**
     * Renames the original to the backup, then the temp file to the original name. If that second
     * rename fails, the backup is renamed back; either way the backup is then deleted. If the
     * first rename fails, it throws at once, leaving the original in place and the temp file on
     * disk.
     */
    private void replaceEventFile(Context context) throws IOException {
        // Backup original file
        File dir = context.getFilesDir();
        File fileOrig = new File(dir, eventFileName);
        File fileBackup = new File(dir, backupFileName);
        renameFile(fileOrig, fileBackup);

        File fileTmp = new File(dir, tmpFileName);
        try {
            // Replace tmp file to real one
            renameFile(fileTmp, fileOrig);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Rename tmp to original fails, restore from backup");
            renameFile(fileBackup, fileOrig);
        }

        // Delete backup file
        deleteFile(context, fileBackup);
    }

    private void renameFile(File from, File to) throws IOException {
        boolean success = from.renameTo(to);
        if (!success)
            throw new IOException("fail to rename file " + from.getAbsolutePath());
    }

    private void deleteFile(Context context, File target) throws IOException {
        if (target.exists()) {
            // Context.deleteFile takes a bare name resolved in the private files directory, the
            // same directory replaceEventFile used to build the backup path.
            boolean success = context.deleteFile(target.getName());
            if (!success)
                throw new IOException("fail to delete file " + target.getName());
        }
    }

    /**
     * Counts every line, parseable or not, so it matches the line-based removal. A missing or
     * unreadable file counts as 0.
     */
    private int countEvents(Context context) {
        int cnt = 0;
        FileInputStream fis;
        BufferedReader reader = null;

        try {
            fis = context.openFileInput(eventFileName);
            reader = new BufferedReader(new InputStreamReader(fis));

            while (reader.readLine() != null) {
                cnt += 1;
            }
        } catch (IOException e) {
            cnt = 0;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return cnt;
    }

    private void scheduleNextUpload(Context context, Intent serviceIntent, int numEvents) {
        // The previous interval comes from the intent and defaults to the maximum on the first
        // run.
        long intervalLast = serviceIntent.getLongExtra(EventUploadService.KEY_INTERVAL_LAST,
                ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME);
        long interval = adjustInterval(context, intervalLast, numEvents);

        Log.v(LOG_TAG, "Event Added :" + numEvents + "Interval is :" + interval);

        /*
         * check if repeated alarm setting is available via upload_interval config
         * 0 - "off" value
         */
        long repeatTime = Config.getEventUploadRepeatTime(context);
        // Only a configured value of 0 turns scheduling off. A -1 for a missing setting, or any
        // other value, still schedules, and the configured number is never used as the interval
        // itself.
        if (repeatTime != 0) {
            serviceIntent.putExtra(EventUploadService.KEY_INTERVAL_LAST, interval);
            startAlarm(context, serviceIntent, interval);
        }
    }

    /**
     * Halves the interval when at least MAX_EVENT_PER_SESSION events arrived, doubles it when
     * fewer than MAX_EVENT_PER_SESSION minus MARGIN did, and otherwise keeps it, then clamps it to
     * the MIN and MAX repeat times. For example, 20 minutes becomes 10 after a busy interval or 40
     * after a quiet one, before clamping. A negative count, from a file that shrank, counts as
     * quiet.
     */
    private long adjustInterval(Context context, long interval, int eventsAdded) {
        // interval between 5min to 1hour and decided by number of added events
        if (eventsAdded >= ConstantValues.MAX_EVENT_PER_SESSION) {
            // 50 or more events added in an interval -> interval/2
            interval /= 2;
        } else {
            if (eventsAdded < ConstantValues.MAX_EVENT_PER_SESSION - ConstantValues.MARGIN) {
                // fewer than 40 events added in an interval -> interval*2
                interval *= 2;
            }
        }

        if (interval > ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME)
            interval = ConstantValues.MAX_EVENT_UPLOAD_REPEAT_TIME;
        else if (interval < ConstantValues.MIN_EVENT_UPLOAD_REPEAT_TIME)
            interval = ConstantValues.MIN_EVENT_UPLOAD_REPEAT_TIME;

        return interval;
    }

    private static void startAlarm(final Context context, final Intent serviceIntent,
            final long repeatTime) {
        Log.v(LOG_TAG, "Starting alarmmanager with repeatTime :" + repeatTime);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent carrying
        // the new extras. AlarmManager cancels any alarm already set for an equal PendingIntent,
        // so each call replaces the previous schedule.
        PendingIntent pintent = PendingIntent.getService(context, 0, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is one interval from now, then it repeats inexactly; RTC does not wake
        // the device.
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + repeatTime,
                repeatTime, pintent);
    }
}
