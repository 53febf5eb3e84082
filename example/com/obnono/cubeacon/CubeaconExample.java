/*
 * Starts a local cloud server on the port taken from the app's properties, saves two beacon
 * records and one storyline through the storage client, waits for the SDK to pull that data, then
 * replays a scripted series of scan results into the activity's Bluetooth LE scan callback. The
 * order matters: the server must listen before CBApp.setup and the refresh, and the data must be
 * saved before the refresh. BLE must be enabled before the activity is built, and the activity's
 * setup must leave a scan callback registered on the scanner. Output is printed; nothing is
 * asserted.
 */
package com.obnono.cubeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.standin.BeaconAdvertisement;
import com.brivelor.standin.CloudServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric against the stand-in cloud server, which holds two
 * beacons and a storyline; a simulated visitor walks in past the entrance to the counter and
 * leaves. Run it with: mvn -B test -Dtest=CubeaconExample
 */
@RunWith(RobolectricTestRunner.class)
public class CubeaconExample {

    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        // A missing resource gives a null stream, and Properties.load then throws
        // NullPointerException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("Cubeacon.properties")) {
            settings.load(in);
        }
        // The port comes from the KII_SITE URL so the server listens where the SDK's settings
        // point; a URL with no explicit port yields -1.
        CloudServer server = new CloudServer(settings.getProperty("KII_APP_ID"),
                settings.getProperty("KII_APP_KEY"), new URL(settings.getProperty("KII_SITE")).getPort());
        Application app = RuntimeEnvironment.getApplication();
        CBApp.setup(app, "Cubeacon.properties");

        String entrance = beacon("Entrance", 1);
        String counter = beacon("Counter", 2);
        KiiObject storyline = Kii.bucket("storylines").object();
        storyline.set("title", "Welcome tour");
        storyline.set("enabled", true);
        storyline.set("stories", new JSONArray().put(story("ENTER", entrance)).put(story("NEAR", counter)));
        storyline.save();

        // The kill switch's service can't be reached from here, so the refresh starts after it.
        CBApp.refreshFromServer(e -> System.out.println("refreshed: " + (e == null ? "ok" : e)));
        // Polls for up to 500 rounds until storylines arrive; each round idles the main looper and
        // sleeps 10 ms. If the storylines never arrive, the run carries on without failing.
        for (int i = 0; i < 500 && UserPreferences.getStorylines().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Takes the first registered callback; if there is none, next() throws
        // NoSuchElementException.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Each row is one second of scanning, read as pairs of minor and signal strength: {1, -60,
        // 2, -75} delivers minor 1 at -60 and minor 2 at -75, and the empty last row delivers
        // nothing.
        int[][] walk = {{1, -70}, {1, -60, 2, -75}, {2, -59}, {2, -59}, {}};
        for (int[] period : walk) {
            for (int i = 0; i < period.length; i += 2) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconAdvertisement.scanResult(
                        adapter, UUID, 1, period[i], -59, period[i + 1]));
            }
            // Advances the main looper's clock by one second so delayed work falls due, then
            // sleeps so other threads can catch up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        CBApp.exitSDK(activity);
        server.stop();
    }

    private static String beacon(String name, int minor) throws Exception {
        KiiObject beacon = Kii.bucket("beacons").object();
        beacon.set("name", name);
        beacon.set("UUID", UUID);
        beacon.set("major", "1");
        // The minor is stored as hex text, so a minor of 10 would be stored as "a".
        beacon.set("minor", Integer.toHexString(minor));
        beacon.set("color", "#2196f3");
        beacon.save();
        return beacon.getObjectId();
    }

    private static JSONObject story(String event, String beaconId) throws Exception {
        JSONArray everyDay = new JSONArray();
        for (String day : new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            everyDay.put(new JSONObject().put("dayName", day).put("checked", true));
        }
        return new JSONObject().put("event", event).put("beacons", new JSONArray().put(beaconId))
                .put("showOn", everyDay).put("campaign", "TEXT").put("detailId", event);
    }
}
