/*
 * Refreshes the local beacon list from the beacons bucket. refreshBeacons turns each object into a
 * JSON string with its id, fields and normalized UUID, leaves out those that fail validation,
 * saves the list through UserPreferences and then chains to StorylineRefreshTask.fetchStorylines.
 * The AsyncTask runs this off the UI thread and hands the caught exception, or null on success, to
 * the callback on the main thread.
 */
package com.obnono.cubeacon;

import android.graphics.Color;
import android.os.AsyncTask;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.query.KiiQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task that fetches the beacons from the beacons bucket, then the storylines, and stores
 * them.
 */
class BeaconRefreshTask extends AsyncTask<Void, Void, Void> {
    private final CBConstant.RefreshCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private Exception error = null;

    BeaconRefreshTask(CBConstant.RefreshCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the stored beacons with those of the bucket; a beacon whose major, minor or color
     * can't be read is left out.
     */
    static void refreshBeacons() throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException, UndefinedException,
            JSONException, IOException {
        List<String> fetchedBeacons = new ArrayList<>();
        for (KiiObject object : Kii.bucket("beacons").query(new KiiQuery()).getResult()) {
            JSONObject beacon = new JSONObject();
            beacon.put("_id", object.toUri().getLastPathSegment());
            for (String key : new String[] {"mapId", "groupId", "name", "major", "minor", "color"}) {
                // A missing field becomes an empty string; for major, minor or color this makes
                // the checks below fail, so the beacon is left out.
                beacon.put(key, object.getString(key, ""));
            }
            beacon.put("UUID", GeoHelper.normalizeName(object.getString("UUID", "")));
            try {
                // Major and minor must parse as hex, for example 1A gives 26, and color must be a
                // form Color.parseColor accepts. Each failure throws a RuntimeException subclass,
                // which the catch below turns into a skip.
                Integer.parseInt(beacon.getString("major"), 16);
                Integer.parseInt(beacon.getString("minor"), 16);
                Color.parseColor(beacon.getString("color"));
            } catch (RuntimeException e) {
                CubeaconLog.error("Invalid beacon skipped: " + beacon, e);
                continue;
            }
            fetchedBeacons.add(beacon.toString());
            CubeaconLog.verbose("Refresh beacon: " + beacon);
        }
        // Called even with an empty list, for example when no beacon passed the checks.
        UserPreferences.setBeacons(fetchedBeacons);
        // Storylines are fetched only after the beacons are saved; any exception above skips this
        // step.
        StorylineRefreshTask.fetchStorylines();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            refreshBeacons();
        } catch (Exception e) {
            // Every failure, including a JSONException or IOException, is kept rather than thrown,
            // so onPostExecute still reports it.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null) {
            callback.onRefreshCompleted(error);
        }
    }
}
