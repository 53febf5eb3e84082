/*
 * Keeps two string lists and a counter in the private SharedPreferences file "cubeacon". Each list
 * is saved as a JSON array string under its key and parsed again on every read. CBApp.appContext
 * must be set before any call.
 */
package com.obnono.cubeacon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The beacons and storylines of the last refresh, and the API usage count, kept in the app's
 * SharedPreferences.
 */
class UserPreferences {
    private static final String NAME = "cubeacon";
    private static final String BEACONS = "beacons";
    private static final String STORYLINES = "storylines";
    private static final String API_USAGE = "apiUsage";

    private static SharedPreferences preferences() {
        return CBApp.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list. If the stored text fails to
            // parse, the error is logged and the items read before it are returned, which is none
            // when the text itself is not an array.
            JSONArray array = new JSONArray(preferences().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            CubeaconLog.error(e.getMessage());
        }
        return list;
    }

    private static void setList(String key, List<String> list) {
        // apply updates the in-memory values at once and writes the file in the background.
        preferences().edit().putString(key, new JSONArray(list).toString()).apply();
    }

    static ArrayList<String> getBeacons() {
        return getList(BEACONS);
    }

    static void setBeacons(List<String> beacons) {
        setList(BEACONS, beacons);
    }

    static ArrayList<String> getStorylines() {
        return getList(STORYLINES);
    }

    static void setStorylines(List<String> storylines) {
        setList(STORYLINES, storylines);
    }

    static long getApiUsage() {
        // Reads 0 until a count has been stored.
        return preferences().getLong(API_USAGE, 0);
    }

    static void setApiUsage(long count) {
        preferences().edit().putLong(API_USAGE, count).apply();
    }
}
