/*
 * Exercises the analytics client against the server from CloudServer.shared(). It covers direct
 * uploads, batched uploads through EventUploadService, keeping or dropping queued batches, key and
 * value checks, grouped result queries and session events. Each test uses its own random event
 * type, so it counts only its own events on the shared server. The service start recorded during
 * initialize supplies the intent that the tests replay.
 */
package com.brivelor.cloud.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.brivelor.cloud.storage.CloudTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivelor.cloud.analytics.aggregationresult.AnalyticsResult;
import com.brivelor.cloud.analytics.aggregationresult.DateRange;
import com.brivelor.cloud.analytics.aggregationresult.Filter;
import com.brivelor.cloud.analytics.aggregationresult.GroupedResult;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;
import com.brivelor.cloud.analytics.aggregationresult.SimpleDate;
import com.brivelor.cloud.analytics.callback.KiiEventCallback;
import com.brivelor.cloud.analytics.callback.KiiResultCallback;
import com.brivelor.cloud.analytics.impl.EventStore;
import com.brivelor.standin.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KiiAnalyticsTest {

    private CloudServer server;
    private Application app;
    private String type;

    @Before
    public void initialize() throws Exception {
        server = CloudServer.shared();
        app = RuntimeEnvironment.getApplication();
        KiiAnalytics.initialize(app, "app", "key", server.baseUrl());
        // Yields "t" plus 10 hex characters, so the type starts with a letter and differs from
        // test to test.
        type = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * The server keeps events across tests, so filtering by _type is what isolates a test's
     * events.
     */
    private List<JSONObject> received(String eventType) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject event : server.analytics().events()) {
            if (eventType.equals(event.getString("_type"))) {
                out.add(event);
            }
        }
        return out;
    }

    /**
     * Runs the upload service as the alarm would, with a copy of the intent that initialize
     * started: a real alarm hands over a parcelled copy.
     */
    private void runUploadService(Intent intent) {
        // onHandleIntent is called directly, so the upload runs to its end on the test thread
        // before the assertions.
        Intent copy = new Intent(intent);
        Robolectric.buildService(EventUploadService.class, copy).create().get().onHandleIntent(copy);
    }

    /** A copy of the intent that initialize started: the alarm's PendingIntent holds the original. */
    private Intent uploadIntent() {
        // Takes the service start recorded during initialize; checking the class ensures it is the
        // upload service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(EventUploadService.class.getName(), intent.getComponent().getClassName());
        return new Intent(intent);
    }

    @Test
    public void uploadOneEventAtOnce() throws Exception {
        KiiEvent event = KiiAnalytics.event(type);
        event.set("level", 3);
        event.set("name", "boss");
        // Without a callback the upload is expected to finish before returning, because the server
        // is read right after it.
        event.upload();
        JSONObject received = received(type).get(0);
        assertEquals(3, received.getInt("level"));
        assertEquals("boss", received.getString("name"));

        final AtomicReference<Object> done = new AtomicReference<Object>();
        KiiAnalytics.event(type).upload(new KiiEventCallback() {
            @Override
            public void onUploadCompleted(KiiEvent event, Exception e) {
                done.set(e == null ? "ok" : e);
            }
        });
        // The callback form is asynchronous, so the test polls until it reports, then expects both
        // events on the server.
        waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
        assertEquals(2, received(type).size());
    }

    @Test
    public void pushedEventsGoUpInABatchFromTheService() throws Exception {
        Intent intent = uploadIntent();
        for (int i = 0; i < 3; i++) {
            // push only queues the event; nothing reaches the server until the service runs.
            KiiAnalytics.event(type).push();
        }
        long start = System.currentTimeMillis();
        runUploadService(intent);
        assertEquals(3, received(type).size());
        boolean spaced = false;
        // After the batch, some alarm must be set at least one repeat interval after the run
        // began.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            spaced |= alarm.getTriggerAtMs() >= start + alarm.getIntervalMs();
        }
        assertTrue(spaced);
        // A second run sends nothing, which shows the uploaded batch was removed from the queue.
        runUploadService(intent);
        assertEquals(3, received(type).size());
    }

    @Test
    public void failedBatchIsKeptAndRejectedBatchRemoved() throws Exception {
        Intent intent = uploadIntent();
        KiiAnalytics.event(type).push();
        // The server refuses the wrong key. The event must stay queued, because the next run with
        // the right key uploads it.
        Intent wrongKey = new Intent(intent).putExtra(EventUploadService.KEY_APPKEY, "wrong");
        runUploadService(wrongKey);
        assertEquals(0, received(type).size());
        runUploadService(intent);
        assertEquals(1, received(type).size());

        // Appends a line with no event type to event.txt, where pushed events are kept, so the
        // server rejects the batch.
        FileOutputStream out = app.openFileOutput("event.txt", Context.MODE_APPEND);
        out.write("{\"level\":1}\n".getBytes("UTF-8"));
        out.close();
        int before = server.analytics().events().size();
        // Two runs: a rejected batch must be dropped, not retried, so the server gains nothing and
        // the file ends empty or removed.
        runUploadService(intent);
        runUploadService(intent);
        assertEquals(before, server.analytics().events().size());
        File events = new File(app.getFilesDir(), "event.txt");
        assertTrue(!events.exists() || events.length() == 0);
    }

    @Test
    public void anEventSavedDuringAnUploadStaysForTheNext() throws Exception {
        Intent intent = uploadIntent();
        KiiAnalytics.event(type).push();
        // The service's own work, on a thread of its own as the service runs it.
        Thread upload = new Thread(() -> {
            try {
                // Calls the service's upload step directly, so the test owns the thread it runs
                // on.
                new EventStore().uploadAndRemove(app, new Intent(intent));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // While the stand-in is held, the upload waits for its answer with the batch read.
        synchronized (server) {
            upload.start();
            // Polls the upload thread's stack until it is inside sendRequest, after the batch was
            // read. The loop also ends if the thread dies, so the test cannot hang here.
            while (upload.isAlive()
                    && !Arrays.toString(upload.getStackTrace()).contains("KiiAnalyticsEngine.sendRequest")) {
                Thread.sleep(5);
            }
            // Queued while the first batch is in flight. The counts then show that the upload
            // removed only what it had read: one event now, the second after the next run.
            KiiAnalytics.event(type).push();
        }
        upload.join();
        assertEquals(1, received(type).size());
        runUploadService(intent);
        assertEquals(2, received(type).size());
    }

    @Test
    public void malformedKeysAndValuesAreRefused() {
        KiiEvent event = KiiAnalytics.event(type);
        // An empty key, a leading digit, a leading underscore and a space are each refused;
        // fail(key) names any key that was accepted.
        for (String key : new String[] {"", "1abc", "_x", "a b"}) {
            try {
                event.set(key, "v");
                fail(key);
            } catch (KiiAnalyticsFormatException expected) {
            }
        }
        try {
            // An empty value is refused too, and so is an event type that starts with a space.
            event.set("name", "");
            fail();
        } catch (KiiAnalyticsFormatException expected) {
        }
        try {
            KiiAnalytics.event(" starts with a space");
            fail();
        } catch (KiiAnalyticsFormatException expected) {
        }
    }

    @Test
    public void resultQueryCountsUploadedEventsPerGroup() throws Exception {
        // Registers an aggregation rule for this type, so getResult has a rule to count by.
        server.analytics().registerRule("rule-" + type, type);
        String[] colors = {"red", "red", "blue"};
        for (String color : colors) {
            KiiEvent event = KiiAnalytics.event(type);
            event.set("color", color);
            event.set("shop", "a");
            event.upload();
        }
        // The same colour in shop b; the filter on shop a must leave it out, or red would count 3
        // instead of 2.
        KiiEvent other = KiiAnalytics.event(type);
        other.set("color", "red");
        other.set("shop", "b");
        other.upload();

        // Today's date in UTC, with the month made 1-based, used as a one-day range.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDate day = new SimpleDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        Filter filter = new Filter();
        filter.addFilter("shop", "a");
        ResultQuery query = ResultQuery.builderWithGroupingKey("color").withFilter(filter)
                .withDateRange(new DateRange(day, day)).build();
        GroupedResult result = KiiAnalytics.getResult("rule-" + type, query);
        // Two groups are expected, red first with 2, then blue with 1.
        assertEquals(2, result.getSnapShots().size());
        assertEquals("red", result.getSnapShots().get(0).getName());
        assertEquals(2, result.getSnapShots().get(0).getData().getInt(0));
        assertEquals(1, result.getSnapShots().get(1).getData().getInt(0));

        final AtomicReference<Object> async = new AtomicReference<Object>();
        // An unknown rule id must reach the callback as an exception with status 404.
        KiiAnalytics.getResult("no-such-rule", null, new KiiResultCallback() {
            @Override
            public void onGetCompleted(String ruleId, ResultQuery q, AnalyticsResult r, Exception e) {
                async.set(e);
            }
        });
        waitFor(() -> async.get() != null);
        assertEquals(Integer.valueOf(404), ((KiiAnalyticsException) async.get()).getStatusCode());
    }

    @Test
    public void sessionEndsAfterTheLastActivityStops() throws Exception {
        Intent intent = uploadIntent();
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        // The gap between stopping the first activity and starting the second stays within 60 s,
        // so both belong to one session.
        SessionTracker.setContinueDuration(60000);
        SessionTracker.onStartActivity(first);
        SessionTracker.onStopActivity(first);
        SessionTracker.onStartActivity(second);
        shadowOf(Looper.getMainLooper()).idle();
        SessionTracker.onStopActivity(second);
        // Advancing 61 s passes the continuation after the last stop, so the session ends and is
        // queued for the upload run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        runUploadService(intent);
        List<JSONObject> sessions = received("session");
        // Takes the latest session event, since the server may hold sessions from earlier tests.
        JSONObject session = sessions.get(sessions.size() - 1);
        assertTrue(session.getLong("duration") >= 0);
        assertEquals(app.getPackageName(), session.getString("packageName"));
        assertTrue(session.getLong("end") >= session.getLong("start"));
    }
}
