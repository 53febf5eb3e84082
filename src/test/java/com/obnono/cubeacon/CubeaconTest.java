/*
 * Robolectric tests that drive the beacon SDK end to end against the in-process CloudServer. Most
 * tests seed the beacons and storylines buckets through the storage client, call CBApp.setup, pull
 * the data down with refresh, start a RecordingActivity and feed its scanner fake BLE
 * advertisements through hear. They then check the hooks the activity heard, or the stored
 * preferences, dialogs, notifications or files. startCloud runs before each test and empties both
 * buckets, because CloudServer.shared hands every test the same server and its data outlives a
 * test. Each hear call moves the main looper on by one second, so stay lengths and range changes
 * follow from how many times a test calls it.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.brivelor.cloud.storage.CloudTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.standin.BeaconAdvertisement;
import com.brivelor.standin.CloudServer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CubeaconTest {

    /** An app's activity: it writes down what its hooks receive. */
    public static class RecordingActivity extends CBActivity {
        /**
         * Each hook appends one line in call order; tests compare the list's toString with literal
         * strings, so changing these formats breaks those assertions.
         */
        final List<String> heard = new ArrayList<>();

        @Override protected void onImmediateBeacon(CBBeacon b) { heard.add("immediate " + b.getName()); }
        @Override protected void onNearBeacon(CBBeacon b) { heard.add("near " + b.getName()); }
        @Override protected void onFarBeacon(CBBeacon b) { heard.add("far " + b.getName()); }
        @Override protected void onEnteredBeacon(CBBeacon b) { heard.add("entered " + b.getName()); }
        /**
         * The stay is printed as received: after three one-second periods
         * regionEnterExitAndStayWithoutStorylines expects 3 here, while the STAY event it reads
         * from event.txt carries 3000.
         */
        @Override protected void onExitedBeacon(CBBeacon b, long stay) { heard.add("exited " + b.getName() + " " + stay); }
        @Override protected void onNearestBeaconChanged(CBBeacon o, CBBeacon n) {
            // The old beacon is null when there was no nearest beacon before, which prints as
            // "nearest null->a".
            heard.add("nearest " + (o == null ? null : o.getName()) + "->" + n.getName());
        }
        @Override protected void onEmptyBeacon() { heard.add("empty"); }
        /**
         * d is boxed and is expected to be null once nothing is heard, giving "range null".
         */
        @Override protected void onNearestBeaconRange(Double d) { heard.add("range " + d); }
    }

    /**
     * The one-meter power written into every fake advertisement; a beacon heard at exactly this
     * RSSI is expected to range at 1.0.
     */
    private static final int TX_POWER = -59;
    private CloudServer server;
    private Application app;
    private String uuid;

    @Before
    public void startCloud() throws Exception {
        server = CloudServer.shared();
        app = RuntimeEnvironment.getApplication();
        // A fresh upper-case UUID per test keeps beacons of earlier tests from matching; addBeacon
        // stores it lower-cased, yet tests look beacons up in beaconsById under this upper-case
        // form.
        uuid = UUID.randomUUID().toString().toUpperCase();
        // Declaring BLE support and enabling the adapter lets activities scan at once;
        // scanningStartsWithBluetoothAndStopsOnExit disables the adapter to take the other path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter().enable();
        // Earlier tests' data is dropped from the app buckets.
        Kii.initialize("app", "key", server.baseUrl());
        // The login name is random because CloudServer answers a second registration under the
        // same login name with 409 USER_ALREADY_EXISTS.
        KiiUser.builderWithName("u" + UUID.randomUUID().toString().substring(0, 8)).build()
                .register("pass1234");
        // A failed delete of one bucket is swallowed, and the loop still tries the next one.
        for (String bucket : new String[] {"beacons", "storylines"}) {
            try {
                Kii.bucket(bucket).delete();
            } catch (Exception nothingThere) {
            }
        }
        KiiUser.logOut();
    }

    private void setup(boolean storyline) {
        // Only the storyline switch differs between tests; the four other flags are always true.
        CBApp.setup(app, "cb-id", "cb-key", "app", "key", server.baseUrl(), storyline,
                true, true, true, true, "Welcome", "A beacon is near");
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private String addBeacon(String name, int major, int minor) throws Exception {
        KiiObject beacon = Kii.bucket("beacons").object();
        beacon.set("name", name);
        // Major and minor are saved as hex strings, so major 10 would become "a". The values the
        // tests use stay below 10, where hex and decimal read alike; for example, major 1 and
        // minor 2 are found again under uuid-1-2.
        beacon.set("UUID", uuid.toLowerCase());
        beacon.set("major", Integer.toHexString(major));
        beacon.set("minor", Integer.toHexString(minor));
        // A parsable color; one test overwrites a beacon's color with "not a color" and expects
        // refresh to keep only the other beacon.
        beacon.set("color", "#ff0000");
        beacon.set("mapId", "m1");
        beacon.set("groupId", "g1");
        beacon.save();
        return beacon.getObjectId();
    }

    private String addStoryline(String title, JSONObject... stories) throws Exception {
        KiiObject storyline = Kii.bucket("storylines").object();
        storyline.set("title", title);
        storyline.set("enabled", true);
        JSONArray list = new JSONArray();
        for (JSONObject story : stories) {
            list.put(story);
        }
        storyline.set("stories", list);
        storyline.save();
        return storyline.getObjectId();
    }

    /**
     * Every weekday is checked, so a story applies on whatever day the test runs. detailId is the
     * event lower-cased, so "ENTER" gives "enter". imageUrl is empty everywhere but
     * imagesOfImageCampaignsAreDownloaded.
     */
    private static JSONObject story(String event, String beaconId, String imageUrl) throws Exception {
        JSONArray showOn = new JSONArray();
        for (String day : new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            showOn.put(new JSONObject().put("dayName", day).put("checked", true));
        }
        return new JSONObject().put("event", event).put("beacons", new JSONArray().put(beaconId))
                .put("showOn", showOn).put("campaign", "IMAGE").put("detailId", event.toLowerCase())
                .put("urlImageAndroid", imageUrl);
    }

    /** Refreshes as the kill switch lets it, once it has granted: from refreshFromServer on. */
    private static void refresh() throws Exception {
        // done holds "ok" on success or the exception itself, so waitFor ends either way and a
        // failure shows in the assertEquals message.
        final AtomicReference<Object> done = new AtomicReference<>();
        CBApp.refreshFromServer(e -> done.set(e == null ? "ok" : e));
        waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
    }

    private ScanCallback scanCallback() {
        // Robolectric's shadow scanner lists the callbacks of started scans; the first is taken as
        // the SDK's, and null stands for no scan running.
        List<ScanCallback> callbacks = new ArrayList<>(
                shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks());
        return callbacks.isEmpty() ? null : callbacks.get(0);
    }

    /** Hands the scanner one scan period in which the given beacons were heard. */
    private void hear(Object... majorsMinorsAndRssis) throws Exception {
        // With no arguments the loop is skipped and only time passes, which is how a period with
        // nothing heard is made; otherwise a scan callback must already exist.
        ScanCallback callback = scanCallback();
        // Arguments come in threes of Integer major, minor and RSSI. For example, hear(1, 1,
        // TX_POWER, 9, 9, -80) delivers beacon 1/1 at -59 and beacon 9/9, which is in no bucket,
        // at -80. A count not divisible by three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < majorsMinorsAndRssis.length; i += 3) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconAdvertisement.scanResult(
                    adapter(), uuid, (Integer) majorsMinorsAndRssis[i], (Integer) majorsMinorsAndRssis[i + 1],
                    TX_POWER, (Integer) majorsMinorsAndRssis[i + 2]));
        }
        // Runs every main-looper task that falls due in the next second, so each hear call is one
        // second of the SDK's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private RecordingActivity startActivity() {
        return Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    @Test
    public void setupFromPropertiesAndItsErrors() throws Exception {
        File dir = Files.createTempDirectory("props").toFile();
        Files.write(new File(dir, "Shop.properties").toPath(), ("CB_ID=id\nCB_KEY=k\nKII_APP_ID=app\n"
                + "KII_APP_KEY=key\nKII_SITE=" + server.baseUrl() + "\nAPPLY_STORYLINE=true\n").getBytes());
        // This file holds only CB_ID, which the test expects to be refused with
        // IllegalArgumentException; a file that does not exist is expected to give
        // IllegalStateException.
        Files.write(new File(dir, "Broken.properties").toPath(), "CB_ID=id\n".getBytes());
        // The temp directory on its own class loader makes the .properties files class-path
        // resources; the ContextWrapper hands CBApp.setup that loader instead of the app's.
        final ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
        Context context = new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        try {
            CBApp.setup(context, "Missing.properties");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            CBApp.setup(context, "Broken.properties");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        CBApp.setup(context, "Shop.properties");
        assertTrue(CBApp.getInstance().applyStoryline);
        assertEquals("id", CBApp.getInstance().cubeaconId);
        assertNotNull(CBApp.getInstance().placeholderDrawable);
        assertEquals("1.3.0", CBApp.getSDKVersion());
    }

    @Test
    public void refreshStoresBeaconsAndStorylinesAndAnActivityLoadsThem() throws Exception {
        String id = addBeacon("door", 1, 2);
        addBeacon("broken", 3, 4);
        // Index 1 is taken as the second beacon saved, broken; its color is then made unparsable,
        // so refresh is expected to keep only door.
        KiiObject broken = Kii.bucket("beacons").query(null).getResult().get(1);
        broken.set("color", "not a color");
        broken.save();
        // This EXIT story loses its showOn list, yet the test still expects it among the stored
        // storylines, as the second entry.
        JSONObject everyDay = story("EXIT", id, "");
        everyDay.remove("showOn");
        addStoryline("Promo", story("ENTER", id, ""), everyDay);
        setup(true);
        refresh();
        assertEquals(1, UserPreferences.getBeacons().size());
        assertTrue(UserPreferences.getStorylines().get(0).contains(id + "^ENTER"));
        assertTrue(UserPreferences.getStorylines().get(1).contains(id + "^EXIT"));

        // Starting an activity is expected to load the stored data into the static maps:
        // beaconsById keyed by UUID-major-minor, and storylines keyed by beaconId^EVENT.
        startActivity();
        assertEquals("door", CBApp.beaconsById.get(uuid + "-1-2").getName());
        assertEquals("Promo", CBApp.storylines.get(id + "^ENTER").getStorylineTitle());
    }

    @Test
    public void refreshIsRefusedWhenTheKillSwitchCannotBeReached() throws Exception {
        addBeacon("door", 1, 2);
        // No refresh runs here before refreshBeaconInBackground; the test expects an alert, no
        // callback and no stored beacons.
        setup(false);
        final AtomicReference<Exception> called = new AtomicReference<>();
        RecordingActivity activity = startActivity();
        CBApp.refreshBeaconInBackground(activity, called::set);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(called.get());
        assertTrue(UserPreferences.getBeacons().isEmpty());
    }

    @Test
    public void scanningStartsWithBluetoothAndStopsOnExit() throws Exception {
        setup(false);
        // The adapter is off before the activity is built, so the test expects an
        // ACTION_REQUEST_ENABLE request instead of a scan.
        adapter().disable();
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertNull(scanCallback());

        // Bluetooth is turned on before RESULT_OK is delivered, as if the user had agreed, so it
        // is already on when the result reaches the activity.
        adapter().enable();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertNotNull(scanCallback());
        assertTrue(CBApp.getInstance().beaconScanner.isRanging());

        // exitSDK is expected both to unregister the scan callback and to finish the activity.
        CBApp.exitSDK(activity);
        assertNull(scanCallback());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nearestBeaconRangingWithDistance() throws Exception {
        addBeacon("a", 1, 1);
        addBeacon("b", 1, 2);
        setup(false);
        refresh();
        RecordingActivity activity = startActivity();
        // Period one: a, heard at TX_POWER, becomes nearest at range 1.0, and the unknown beacon
        // 9/9 is expected to be ignored.
        hear(1, 1, TX_POWER, 9, 9, -80);
        // Period two: b at -50 is 9 dB stronger than a at -59, so b is expected to become nearest
        // at range 0.35.
        hear(1, 2, -50, 1, 1, TX_POWER);
        hear();
        // The regex cuts out the entered and exited lines, so only the order of nearest, range and
        // empty is compared.
        assertEquals("[nearest null->a, range 1.0, nearest a->b, range 0.35, empty, range null]",
                activity.heard.toString().replaceAll(", entered [ab]|, exited [ab] \\d+", ""));
        assertEquals(2, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications().length);
    }

    @Test
    public void regionEnterExitAndStayWithoutStorylines() throws Exception {
        addBeacon("desk", 7, 8);
        setup(false);
        refresh();
        RecordingActivity activity = startActivity();
        hear(7, 8, TX_POWER);
        hear(7, 8, TX_POWER);
        hear(7, 8, TX_POWER);
        // Three periods hear desk, then one hears nothing: the exit is expected with a stay of 3,
        // one per one-second period, plus one STAY event of 3000 in event.txt.
        hear();
        List<String> heard = new ArrayList<>(activity.heard);
        heard.removeIf(s -> s.startsWith("range") || s.startsWith("nearest") || s.equals("empty"));
        assertEquals("[entered desk, exited desk 3]", heard.toString());
        int stays = 0;
        for (String line : readEvents()) {
            // Lines are matched as text, not parsed, so the serialized JSON must have no spaces
            // around its colons.
            stays += line.contains("\"_type\":\"STAY\"") && line.contains("\"stay\":3000") ? 1 : 0;
        }
        assertEquals(1, stays);
    }

    private List<String> readEvents() throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), "event.txt").toPath());
    }

    @Test
    public void storylinesFireOnlyForTheirEventsAndNotTwice() throws Exception {
        String id = addBeacon("shelf", 5, 6);
        // Only ENTER and FAR have stories, so the periods heard at TX_POWER that follow are
        // expected to fire nothing but the entry.
        addStoryline("Sale", story("ENTER", id, ""), story("FAR", id, ""));
        setup(true);
        refresh();
        RecordingActivity activity = startActivity();
        hear(5, 6, TX_POWER);
        hear(5, 6, TX_POWER);
        // With storylines applied, the hooks are expected to report only storyline events: there
        // are no immediate, nearest or range lines.
        assertEquals("[entered shelf]", activity.heard.toString());
        Thread.sleep(20);
        // Two far periods in a row are expected to fire the FAR story once, not twice; the last
        // period hears only an unknown beacon.
        hear(5, 6, -80);
        hear(5, 6, -80);
        hear(9, 9, -80);
        assertEquals("[entered shelf, far shelf]", activity.heard.toString());
        assertEquals("Sale", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void imagesOfImageCampaignsAreDownloaded() throws Exception {
        // The placeholder jpg serves as the campaign image; publish makes CloudServer serve those
        // bytes at the returned URL.
        byte[] image = Files.readAllBytes(new File("src/main/resources/com/obnono/cubeacon/placeholder.jpg").toPath());
        String url = server.publish("/images/" + uuid + ".jpg", image);
        String id = addBeacon("poster", 2, 3);
        String storylineId = addStoryline("Poster", story("FAR", id, url));
        setup(true);
        // Downloading is switched on before refresh, and the test expects the image saved in the
        // external files directory as storylineId-far.
        CBApp.enableDownloadImage(true);
        refresh();
        assertArrayEquals(image, Files.readAllBytes(
                new File(app.getExternalFilesDir(null), storylineId + "-far").toPath()));
        CBApp.enableDownloadImage(false);
    }
}
