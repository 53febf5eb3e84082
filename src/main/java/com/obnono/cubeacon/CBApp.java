/*
 * Holds the SDK's single configured instance and the static beacon data, and routes scanner events
 * to the app's listener. Setup, either direct or from a properties file, builds the instance and
 * initialises the cloud storage and analytics libraries. setBeaconListener then loads cached
 * beacons and storylines into shared static maps, builds one region per beacon, and registers
 * proximity and enter/exit listeners on the scanner. In storyline mode each event looks up a
 * storyline keyed by beacon id and event type, notifies the listener and shows the campaign.
 * Otherwise it tracks the nearest beacon, reports analytics and may post notifications.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.brivelor.cloud.analytics.KiiAnalytics;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of the SDK for ranging, monitoring and analytics.
 * It contains the setup and event callbacks.
 */
public final class CBApp {

    /**
     * Only the keyed setup creates this. getInstance returns null before then, and most static
     * methods here dereference it without a check.
     */
    private static CBApp instance = null;
    /**
     * Nearest beacon seen by the non-storyline proximity path. It is null until the first usable
     * reading and is reset whenever a scan reports no beacons.
     */
    private CBBeacon nearestBeacon = null;

    static Context appContext = null;
    /**
     * Set by setBeaconListener from the context it receives, which must be an Activity or the cast
     * throws ClassCastException.
     */
    static Activity activity = null;
    static RangingManager.Callback rangingCallback = null;
    /**
     * Receives every scanner event. The listeners registered in loadBeacons call it without
     * checking for null.
     */
    static CBConstant.BeaconListener beaconListener = null;
    static String pendingMessage = "";
    static boolean downloadImageEnabled = false;

    static CBApp getInstance() {
        return instance;
    }

    final String propertiesFile;

    final String cubeaconId;
    final String cubeaconKey;
    final String kiiAppId;
    final String kiiAppKey;
    final String kiiSite;

    /**
     * When true, events are driven by stored storylines. Loading from a properties file then
     * leaves the alert flags false and the default title and message null.
     */
    final boolean applyStoryline;

    final boolean showBgAlert;
    final boolean showFgAlert;
    final boolean showAlertOnEnter;
    final boolean showAlertOnExit;
    final String defaultAlertTitle;
    final String defaultAlertMsg;

    final BeaconScanner beaconScanner;
    /**
     * Filled in loadBeacons with one region per loaded beacon.
     */
    final ArrayList<RegionInfo> regions;
    final RegionInfo allRegion;

    static ArrayList<CBBeacon> beacons;
    /**
     * Keyed by CBBeacon.toString, which gives uuid-major-minor with decimal numbers, so scan
     * signals can be matched by building the same string.
     */
    static HashMap<String, CBBeacon> beaconsById;
    /**
     * Keyed as beaconId^EVENTTYPE, the format the listeners build when they look up a storyline
     * for an event.
     */
    static HashMap<String, CBStoryline> storylines;
    /**
     * Per beacon id, holds the last storyline event type fired and its time in milliseconds. It
     * gates repeat firing.
     */
    static HashMap<String, EventRecord> beaconStates;

    final AssetLoader assetLoader;
    final Drawable placeholderDrawable;

    /**
     * Returns null until the keyed setup has created the instance, even when the one-argument
     * setup has already stored a context.
     */
    public static Context getAppContext() {
        if (instance == null)
            return null;
        return appContext;
    }

    private CBApp(Context context, String propertiesFile,
                  String cubeaconID, String cubeaconKey,
                  String kiiAppID, String kiiAppKey, String kiiSite, boolean ApplyStoryline,
                  boolean CBShowBGAlert, boolean CBShowFGAlert, boolean CBShowAlertOnEnter,
                  boolean CBShowAlertOnExit, String CBDefaultAlertTitle, String CBDefaultAlertMsg) {

        CubeaconLog.info("Cubeacon app initialization");
        initContext(context);

        beaconScanner = new BeaconScanner(context);
        regions = new ArrayList<>();
        allRegion = new RegionInfo("allRegionRanging", null, null, null);

        this.propertiesFile = propertiesFile;
        this.cubeaconId = cubeaconID;
        this.cubeaconKey = cubeaconKey;
        this.kiiAppId = kiiAppID;
        this.kiiAppKey = kiiAppKey;
        this.kiiSite = kiiSite;
        this.applyStoryline = ApplyStoryline;
        this.showBgAlert = CBShowBGAlert;
        this.showFgAlert = CBShowFGAlert;
        this.showAlertOnEnter = CBShowAlertOnEnter;
        this.showAlertOnExit = CBShowAlertOnExit;
        this.defaultAlertTitle = CBDefaultAlertTitle;
        this.defaultAlertMsg = CBDefaultAlertMsg;

        // The same site string goes through two different helpers because the storage and
        // analytics initialisers each take their own site type.
        Kii.initialize(kiiAppID, kiiAppKey, GeoHelper.toKiiSite(kiiSite));
        KiiAnalytics.initialize(appContext, kiiAppID, kiiAppKey, GeoHelper.toAnalyticsSite(kiiSite));

        assetLoader = new AssetLoader(context);
        // Reads a placeholder image from a resource bundled on the classpath inside the SDK
        // package.
        placeholderDrawable = Drawable.createFromStream(context.getClassLoader().getResourceAsStream("com/obnono/cubeacon/placeholder.jpg"), null);
    }

    /**
     * Shared by all setup paths. Every call replaces the stored context, builds a new ranging
     * callback from it and initialises the current user.
     */
    private static void initContext(Context context) {
        appContext = context;
        rangingCallback = CampaignHelper.createLifecycleListener(appContext);

        CBUser.initialize();
    }

    /**
     * Function to setup application.
     * @brief It only initializes the application context.
     */
    public static synchronized void setup(Context context) {
        // Does not create the CBApp instance. getAppContext still returns null, and scanning,
        // listeners and services cannot run until the keyed setup is called.
        initContext(context);
    }

    /**
     * Function to setup application.
     *
     * @brief It sets the API keys and the default parameters.
     */
    public static synchronized void setup(Context context,
                                          String cubeaconID, String cubeaconKey,
                                          String kiiAppID, String kiiAppKey, String kiiSite,boolean ApplyStoryline,
                                          boolean CBShowBGAlert, boolean CBShowFGAlert, boolean CBShowAlertOnEnter,
                                          boolean CBShowAlertOnExit, String CBDefaultAlertTitle, String CBDefaultAlertMsg
    ) {
        // Every call builds a new instance with its own scanner and re-initialises both cloud
        // libraries. The recorded file name is the fixed default, whichever path called it.
        instance = new CBApp(context, "Cubeacon.properties", cubeaconID, cubeaconKey,
                                      kiiAppID, kiiAppKey, kiiSite, ApplyStoryline, CBShowBGAlert,
                                      CBShowFGAlert, CBShowAlertOnEnter, CBShowAlertOnExit, CBDefaultAlertTitle, CBDefaultAlertMsg);
    }

    /**
     * Function to setup application.
     *
     * @brief It reads the API keys and the default parameters from the given properties file.
     */
    public static void setup(Context context, String propertiesFile) {

        // Each value keeps its null or false default when its key is absent from the file.
        String cubeaconId = null,
        cubeaconKey = null,
        kiiAppId = null,
        kiiAppKey = null,
        kiiSite = null,
        defaultAlertTitle = null,
        defaultAlertMsg = null;

        boolean applyStoryline = false,
        showBgAlert = false,
        showFgAlert = false,
        showAlertOnEnter = false,
        showAlertOnExit = false;

        // Looks on the classpath first, then in the app's assets folder. An IOException from
        // assets is ignored, so the not-found error below is the one reported.
        InputStream propertiesStream = context.getClassLoader().getResourceAsStream(propertiesFile);
        if (propertiesStream == null) {
            try {
                propertiesStream = context.getResources().getAssets().open(propertiesFile);
            } catch (IOException e) {

            }
        }
        if (propertiesStream == null) {
            String message = String.format("Cannot find %s on classpath.", propertiesFile);
            CubeaconLog.error(message);
            throw CBConstant.propertiesNotFound(propertiesFile);
        }

        try {
            Properties props = new Properties();
            props.load(propertiesStream);

            cubeaconId = IdNormalizer.toStringValue(props.get("CB_ID"));
            cubeaconKey = IdNormalizer.toStringValue(props.get("CB_KEY"));
            kiiAppId = IdNormalizer.toStringValue(props.get("KII_APP_ID"));
            kiiAppKey = IdNormalizer.toStringValue(props.get("KII_APP_KEY"));
            kiiSite = IdNormalizer.toStringValue(props.get("KII_SITE"));

            applyStoryline = IdNormalizer.toBooleanValue(props.get("APPLY_STORYLINE"));
            // With storyline mode on, the four alert flags and the default title and message are
            // never read, even when present in the file.
            if (!applyStoryline) {
                showBgAlert = IdNormalizer.toBooleanValue(props.get("CB_SHOW_BG_ALERT"));
                showFgAlert = IdNormalizer.toBooleanValue(props.get("CB_SHOW_FG_ALERT"));
                showAlertOnEnter = IdNormalizer.toBooleanValue(props.get("CB_SHOW_ALERT_ON_ENTER"));
                showAlertOnExit = IdNormalizer.toBooleanValue(props.get("CB_SHOW_ALERT_ON_EXIT"));
                defaultAlertTitle = IdNormalizer.toStringValue(props.get("CB_DEFAULT_ALERT_TITLE"));
                defaultAlertMsg = IdNormalizer.toStringValue(props.get("CB_DEFAULT_ALERT_MSG"));
            }

            // Only the id, key, two app credentials and site are required. This throw still passes
            // through the finally block, so the stream gets closed.
            if (cubeaconId == null || cubeaconKey == null || kiiAppId == null || kiiAppKey == null || kiiSite == null)
                throw CBConstant.invalidProperties(propertiesFile);

            CubeaconLog.debug("Configuration loaded properties file.");

        } catch (IOException e) {
            CubeaconLog.error(String.format("Cannot read %s", propertiesFile), e);
        } finally {
            try {
                propertiesStream.close();
            } catch (IOException e) {
            }
        }
        setup(context, cubeaconId, cubeaconKey, kiiAppId, kiiAppKey, kiiSite, applyStoryline, showBgAlert, showFgAlert, showAlertOnEnter, showAlertOnExit, defaultAlertTitle, defaultAlertMsg);
    }

    /**
     * Function to enable/disable debug logging.
     */
    public static void enableDebugLogging(boolean enabled) {
        CubeaconLog.setEnabled(enabled);
    }

    /**
     * Call this method to enable/disable downloading images.
     */
    public static void enableDownloadImage(boolean enabled) {
        downloadImageEnabled = enabled;
    }

    /**
     * Call this method to get SDK version name
     */
    public static String getSDKVersion() {
        return "1.3.0";
    }


    /**
     * refresh beacon in background
     *
     * @param context context used to show the error status
     * @param callback handler to provide refresh action result
     */
    public static void refreshBeaconInBackground(final Context context, final CBConstant.RefreshCallback callback) {
        // A billing check runs first. If access is granted, the current user's data is sent, and
        // the beacon data is then refreshed and the callback notified whether or not that send
        // failed. If access is denied, an error status dialog is shown and the callback is never
        // invoked.
        BillingCheckTask task = new BillingCheckTask(new BillingCheckTask.ResultCallback() {
            @Override
            public void onResult(Boolean granted) {
                if (granted) {

                    CBUser.currentUser().sendDataInBackground(new CBUser.Callback() {
                        @Override
                        public void onCompleted(Exception exception) {
                            if (exception != null)
                                CubeaconLog.debug(exception.getMessage());
                            refreshFromServer(callback);
                        }
                    });
                } else {
                    NotificationHelper.showStatusDialog(context, CBConstant.StatusLevel.ERROR, null);
                }
            }
        }, "https://sdk.example/api/kill/switch");
        task.execute();
    }

    static void refreshFromServer(CBConstant.RefreshCallback handler) {
        new BeaconRefreshTask(handler).execute();
        CampaignHelper.updateApiUsage();
    }

    /**
     * Synchronous counterpart of refreshFromServer. It calls refreshBeacons directly, so any
     * failure reaches the caller as one of the declared checked exceptions.
     */
    static void reloadData() throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException, JSONException, IOException {
        BeaconRefreshTask.refreshBeacons();
        CampaignHelper.updateApiUsage();
    }

    /// Must pass activity to bind event to UI thread
    static void setBeaconListener(Context context, CBConstant.BeaconListener listener) {

        // Stored so later UI work has an activity. A non-Activity context fails here, before any
        // other state changes.
        activity = (Activity) context;
        NotificationHelper.init(context);

        // Every call reloads the beacon data, rebuilding the static maps from preferences and
        // registering fresh scanner listeners.
        beaconListener = IdNormalizer.requireNonNull(listener, "Beacon listener cannot be null");
        CubeaconLog.info("Set beacon listener");
        if (beaconListener != null)
            loadBeacons();
    }

    /**
     * Rebuilds all four static collections from JSON strings cached in preferences, so every
     * beacon's storyline event state starts fresh on each call. A beacon or storyline entry that
     * fails to parse as JSON is logged and skipped. Each storyline entry is an object holding a
     * "key" string and a "value" object.
     */
    private static void loadBeacons() {
        ArrayList<String> beaconJsons = UserPreferences.getBeacons();
        ArrayList<String> storylineJsons = UserPreferences.getStorylines();
        beacons = new ArrayList<>();
        beaconsById = new HashMap<>();
        storylines = new HashMap<>();
        beaconStates = new HashMap<>();

        for (String beaconJson: beaconJsons) {
            try {
                JSONObject json = new JSONObject(beaconJson);
                CBBeacon beacon = new CBBeacon(json);
                EventRecord state = new EventRecord();
                beacons.add(beacon);
                // Keyed by toString rather than by id, so a scan signal can find its beacon from
                // UUID, major and minor alone.
                beaconsById.put(beacon.toString(), beacon);
                // Each loaded beacon gets a new event record keyed by its server id, which the
                // storyline checks read and update.
                beaconStates.put(beacon.beaconId, state);
            } catch (JSONException e) {
                CubeaconLog.error(e.getMessage());
            }
        }

        for (String element : storylineJsons){
            try {
                JSONObject json = new JSONObject(element);
                CBStoryline storyline = new CBStoryline(json.optJSONObject("value"));
                storylines.put(json.optString("key"), storyline);
            } catch (JSONException e) {
                CubeaconLog.error(e.getMessage());
            }
        }

        if (beacons == null) {
            refreshFromServer(new CBConstant.RefreshCallback() {
                @Override
                public void onRefreshCompleted(Exception exception) {
                    if (exception == null) {
                        loadBeacons();
                    } else {
                        String message = String.format("Download data failed, error message: %s", exception.getMessage());
                        CubeaconLog.error(message);
                    }
                }
            });
        }

        // One region per beacon, named by its id and bounded by its UUID, major and minor.
        for (CBBeacon beacon : beacons) {
            getInstance().regions.add(new RegionInfo(beacon.getBeaconID(), beacon.getProximityUUID(),
                    beacon.getMajor(), beacon.getMinor()));
        }
        // The listeners are registered only after the maps and regions are filled, because their
        // callbacks read them.
        registerProximityListener();
        registerRegionListener();
    }

    private static void registerProximityListener(){
        // A non-empty signal list is handled one of two ways. In storyline mode every signal is
        // processed; otherwise only the first is used, as the nearest candidate. An empty list
        // resets the nearest-beacon state.
        getInstance().beaconScanner.setProximityListener(new BeaconScanner.ProximityListener() {
            @Override
            public void onProximity(RegionInfo region, List<BeaconSignal> proximityBeacons) {
                if (proximityBeacons.size() > 0){
                    if(getInstance().applyStoryline){

                        for(BeaconSignal element : proximityBeacons) {
                            // Built with decimal numbers to match CBBeacon.toString. A signal with
                            // UUID U, major 26 and minor 5 gives "U-26-5", the key of a beacon
                            // whose JSON major is "1a" and minor is "5".
                            String ids = String.format("%s-%d-%d", element.getUuid(), element.getMajor(),
                                    element.getMinor());
                            CBBeacon beacon = beaconsById.get(ids);
                            if(beacon != null){
                                EventRecord eventRecord = beaconStates.get(beacon.beaconId);
                                long timeFired = System.currentTimeMillis();
                                if (element.getProximity().equals(CBConstant.Proximity.IMMEDIATE)) {
                                    // Fires only when the beacon's last recorded event differs
                                    // from IMMEDIATE and at least 15 ms have passed since it.
                                    // Example: last NEAR at t=1000, IMMEDIATE seen at t=1020, so
                                    // it fires. Repeated IMMEDIATE readings are then ignored until
                                    // another event type is recorded.
                                    if (!CBConstant.CBEventType.IMMEDIATE.equals(eventRecord.eventType) && timeFired - eventRecord.timestamp >= 15) {
                                        String storylineKey = String.format("%s^%s", beacon.beaconId, CBConstant.CBEventType.IMMEDIATE.toString());
                                        CBStoryline storyline = storylines.get(storylineKey);
                                        // With no storyline for this beacon and event, the next
                                        // signal is tried and the record is left unchanged, so the
                                        // same check repeats on later scans.
                                        if (storyline == null)
                                            continue;

                                        beacon.storyline = storyline;
                                        beaconListener.onBeaconImmediate(beacon);

                                        // The record is updated only after the listener is
                                        // notified and before the campaign is shown.
                                        eventRecord.eventType = CBConstant.CBEventType.IMMEDIATE;
                                        eventRecord.timestamp = timeFired;
                                        beaconStates.put(beacon.beaconId, eventRecord);

                                        CampaignHelper.showCampaign(storyline);
                                        CampaignHelper.updateApiUsage();
                                    }
                                } else if (element.getProximity().equals(CBConstant.Proximity.NEAR)) {
                                    // Same gating rule as the IMMEDIATE branch, applied to the
                                    // NEAR event type and its NEAR storyline key.
                                    if (!CBConstant.CBEventType.NEAR.equals(eventRecord.eventType) && timeFired - eventRecord.timestamp >= 15) {
                                        String storylineKey = String.format("%s^%s", beacon.beaconId, CBConstant.CBEventType.NEAR.toString());
                                        CBStoryline storyline = storylines.get(storylineKey);
                                        if (storyline == null)
                                            continue;

                                        beacon.storyline = storyline;
                                        beaconListener.onBeaconNear(beacon);

                                        eventRecord.eventType = CBConstant.CBEventType.NEAR;
                                        eventRecord.timestamp = timeFired;
                                        beaconStates.put(beacon.beaconId, eventRecord);

                                        CampaignHelper.showCampaign(storyline);
                                        CampaignHelper.updateApiUsage();
                                    }
                                } else if (element.getProximity().equals(CBConstant.Proximity.FAR)) {
                                    // Same gating rule again for FAR. Proximity values outside
                                    // these three fire nothing.
                                    if (!CBConstant.CBEventType.FAR.equals(eventRecord.eventType) && timeFired - eventRecord.timestamp >= 15) {
                                        String storylineKey = String.format("%s^%s", beacon.beaconId, CBConstant.CBEventType.FAR.toString());
                                        CBStoryline storyline = storylines.get(storylineKey);
                                        if (storyline == null)
                                            continue;

                                        beacon.storyline = storyline;
                                        beaconListener.onBeaconFar(beacon);

                                        eventRecord.eventType = CBConstant.CBEventType.FAR;
                                        eventRecord.timestamp = timeFired;
                                        beaconStates.put(beacon.beaconId, eventRecord);
                                        CampaignHelper.showCampaign(storyline);
                                        CampaignHelper.updateApiUsage();
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // Signals whose beacon is not among the loaded data end the whole callback
                        // without any event.
                        CBConstant.AnalyticsEvent eventName = CBConstant.AnalyticsEvent.CHANGE;
                        BeaconSignal currentBeacon = proximityBeacons.get(0);
                        String ids = String.format("%s-%d-%d", currentBeacon.getUuid(),currentBeacon.getMajor(),currentBeacon.getMinor());
                        CBBeacon currentBeaconElement = beaconsById.get(ids);

                        if(currentBeaconElement == null)
                            return;

                        // A zero distance reports a null distance and leaves nearestBeacon and the
                        // stored signal untouched.
                        if(currentBeacon.getDistance() == 0){
                            beaconListener.onDistance(null);
                        }
                        else {
                            // Stores the signal on the beacon, so getProximity below returns this
                            // reading for the distance calculation and the comparison.
                            currentBeaconElement.lastProximity = currentBeacon;
                            // First reading after start or after a clear. The listener gets a null
                            // old beacon, and analytics records "NaN" as old and a path starting
                            // at "none".
                            if (getInstance().nearestBeacon == null){
                                beaconListener.onNearestChanged(null, currentBeaconElement);
                                beaconListener.onDistance(GeoHelper.
                                        calculateDistance(currentBeaconElement.getProximity()));
                                getInstance().nearestBeacon = currentBeaconElement;

                                if (getInstance().showFgAlert && getInstance().showAlertOnEnter) {
                                    NotificationHelper.sendBeaconEvent(currentBeaconElement, CBConstant.RegionTransition.ENTERING);
                                }
                                CubeaconLog.debug(String.format("old:%s, current:%s, path:%s->%s, agent:%s",
                                        "NaN",currentBeaconElement.getBeaconID(), "none", currentBeaconElement.getName(), "Android"));
                                Map<String, Object> params = new HashMap<>();
                                params.put("old", "NaN");
                                params.put("current", currentBeaconElement.getBeaconID());
                                params.put("path", "none->"+currentBeaconElement.getName());

                                AnalyticsReporter.report(eventName, params);
                                CampaignHelper.updateApiUsage();
                            } else if (currentBeaconElement.getProximity().equals(getInstance().nearestBeacon.getProximity())){
                                beaconListener.onDistance(GeoHelper.calculateDistance(currentBeaconElement.getProximity()));
                            } else {
                                CBBeacon oldBeacon = getInstance().nearestBeacon;
                                if(oldBeacon == null || currentBeaconElement == null)
                                    return;

                                CubeaconLog.debug("On change nearest beacon");
                                // The listener sees the old-to-new change before nearestBeacon is
                                // replaced. Analytics then records a path such as "Lobby->Hall",
                                // built from the two names.
                                beaconListener.onNearestChanged(oldBeacon, currentBeaconElement);
                                beaconListener.onDistance(GeoHelper.calculateDistance(currentBeaconElement.getProximity()));
                                getInstance().nearestBeacon = currentBeaconElement;

                                if (getInstance().showFgAlert && getInstance().showAlertOnEnter) {
                                    NotificationHelper.sendBeaconEvent(currentBeaconElement, CBConstant.RegionTransition.ENTERING);
                                }
                                CubeaconLog.debug(String.format("old:%s, current:%s, path:%s->%s, agent:%s",
                                        oldBeacon.getBeaconID(),currentBeaconElement.getBeaconID(), oldBeacon.getName(), currentBeaconElement.getName(), "Android"));

                                Map<String, Object> params = new HashMap<>();
                                params.put("old", oldBeacon.getBeaconID());
                                params.put("current", currentBeaconElement.getBeaconID());
                                params.put("path", oldBeacon.getName()+"->"+currentBeaconElement.getName());
                                AnalyticsReporter.report(eventName, params);
                                CampaignHelper.updateApiUsage();
                            }
                        }
                    }

                }else{
                    // Empty scan: the listener is told first, then the nearest beacon is cleared
                    // so the next usable reading counts as a first one, then the distance is
                    // reported as null.
                    beaconListener.onUpdate();
                    CBApp.clearNearestBeacon();
                    beaconListener.onDistance(null);
                }
            }
        });
    }

    private static void registerRegionListener(){
        getInstance().beaconScanner.setIntervals(TimeUnit.SECONDS.toMillis(1), 0);
        getInstance().beaconScanner.setEnterListener(new BeaconScanner.BeaconEnterListener() {
            @Override
            public void onBeaconEnter(CBBeacon beacon) {
                if (beacon != null) {
                    if (getInstance().applyStoryline) {
                        EventRecord eventRecord = beaconStates.get(beacon.beaconId);
                        long timeFired = System.currentTimeMillis();
                        // Inverse of the proximity gate. It returns early when the last event was
                        // already ENTER or fewer than 15 ms have passed since the last recorded
                        // event.
                        if (CBConstant.CBEventType.ENTER.equals(eventRecord.eventType) || timeFired - eventRecord.timestamp < 15)
                            return;

                        String storylineKey = String.format("%s^%s", beacon.beaconId, CBConstant.CBEventType.ENTER.toString());
                        CBStoryline storyline = storylines.get(storylineKey);
                        if (storyline == null)
                            return;

                        beacon.storyline = storyline;
                        // Storyline enter events go through onBeaconRanged, which CBActivity maps
                        // to onEnteredBeacon.
                        beaconListener.onBeaconRanged(beacon);

                        eventRecord.eventType = CBConstant.CBEventType.ENTER;
                        eventRecord.timestamp = timeFired;
                        beaconStates.put(beacon.beaconId, eventRecord);

                        CampaignHelper.showCampaign(storyline);
                        CampaignHelper.updateApiUsage();
                    } else {
                        // Without storylines every enter is forwarded. A notification is sent only
                        // when both the background alert flag and the enter flag are true.
                        beaconListener.onBeaconRanged(beacon);
                        if (getInstance().showBgAlert && getInstance().showAlertOnEnter) {
                            NotificationHelper.sendBeaconEvent(beacon, CBConstant.RegionTransition.ENTERING);
                        }
                        CubeaconLog.debug(String.format("Beacon %s entered region", beacon.getBeaconID()));

                        Map<String, Object> params = new HashMap<>();
                        params.put("identifier", beacon.getBeaconID());
                        params.put("name", beacon.getName());
                        AnalyticsReporter.report(CBConstant.AnalyticsEvent.ENTER, params);
                        CampaignHelper.updateApiUsage();
                    }
                }
            }

            @Override
            public void onBeaconExit(CBBeacon beacon, long interval) {
                if (beacon != null) {
                    if (getInstance().applyStoryline) {
                        EventRecord eventRecord = beaconStates.get(beacon.beaconId);
                        long timeFired = System.currentTimeMillis();
                        if (CBConstant.CBEventType.EXIT.equals(eventRecord.eventType) || timeFired - eventRecord.timestamp < 15)
                            return;

                        String storylineKey = String.format("%s^%s", beacon.beaconId, CBConstant.CBEventType.EXIT.toString());
                        CBStoryline storyline = storylines.get(storylineKey);
                        if (storyline == null)
                            return;

                        beacon.storyline = storyline;
                        // Integer division turns the interval into whole seconds, for example
                        // 65500 becomes 65.
                        beaconListener.onBeaconStay(beacon, (interval / 1000));

                        eventRecord.eventType = CBConstant.CBEventType.EXIT;
                        eventRecord.timestamp = timeFired;
                        beaconStates.put(beacon.beaconId, eventRecord);

                        CampaignHelper.showCampaign(storyline);
                        CampaignHelper.updateApiUsage();
                    } else {
                        // EXIT is reported first. The same map then gains a "stay" entry for the
                        // STAY event, so STAY carries identifier, name and stay together.
                        Map<String, Object> params = new HashMap<>();
                        params.put("identifier", beacon.getBeaconID());
                        params.put("name", beacon.getName());
                        AnalyticsReporter.report(CBConstant.AnalyticsEvent.EXIT, params);
                        CampaignHelper.updateApiUsage();

                        beaconListener.onBeaconStay(beacon, (interval / 1000));
                        if (getInstance().showBgAlert && getInstance().showAlertOnExit) {
                            NotificationHelper.sendBeaconEvent(beacon, CBConstant.RegionTransition.EXITING);
                        }

                        CubeaconLog.debug(String.format("Beacon %s exited region, interval time: %d seconds", beacon.getBeaconID(), interval));
                        // The stay value is the raw interval cast to float, while the listener
                        // above received interval / 1000.
                        params.put("stay", (float) interval);
                        AnalyticsReporter.report(CBConstant.AnalyticsEvent.STAY, params);
                        CampaignHelper.updateApiUsage();
                    }
                }
            }
        });
    }

    /**
     * Prefers ranging over monitoring, and starts neither when both are unsupported. It uses the
     * callback built in initContext.
     */
    private static void startRangingIfEnabled() {
        if (RangingManager.isRangingSupported())
            rangingCallback.startRanging();
        else if (RangingManager.isMonitoringSupported())
            rangingCallback.startMonitoring();
    }

    /**
     * The registered callback is the one initContext last built, so a setup call must come before
     * this.
     */
    static void prepareRanging(Activity activity) {
        CubeaconLog.info("Preparing for ranging and monitoring service");
        RangingManager.getInstance().register(rangingCallback);
    }

    static void startService(Activity activity) {
        // Checks run in order: BLE support, then whether Bluetooth is on. When it is off, ranging
        // waits for onBluetoothResult with request code 3649. The closing log line is written in
        // the last two cases only.
        if (!getInstance().beaconScanner.isBleSupported()) {
            Toast.makeText(activity, "Your device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
            return;
        } else if (!getInstance().beaconScanner.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 3649);
        } else {
            startRangingIfEnabled();
        }
        CubeaconLog.info("Cubeacon service started");
    }

    public static void exitSDK(Activity activity) {
        // Scanning is stopped and the callback unregistered before the activity finishes, unlike
        // CBActivity.onDestroy, which skips this while ranging.
        stopService(activity);
        activity.finish();
    }

    static void stopService(Activity activity) {
        CubeaconLog.info("Destroy ranging and monitoring service");
        getInstance().beaconScanner.stopScanning();
        RangingManager.getInstance().unregister(rangingCallback);
    }

    static void onBluetoothResult(int requestCode, int resultCode, Intent data) {
        CubeaconLog.info("onActivityResult");
        // Only the code used in startService is handled. A refusal shows a toast, and ranging
        // stays off until startService runs again.
        if (requestCode == 3649) {
            if (resultCode == Activity.RESULT_OK) {
                startRangingIfEnabled();
            } else {
                Toast.makeText(appContext, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used on an empty scan so that the next nearest reading is treated as the first one.
     */
    static void clearNearestBeacon() {
        getInstance().nearestBeacon = null;
    }
}
