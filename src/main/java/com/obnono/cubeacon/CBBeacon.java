/*
 * Describes a beacon parsed from server JSON, with ids, name, UUID, hex-parsed major and minor,
 * and a display colour. CBApp attaches the latest scan signal and a storyline to it at run time.
 * toString yields the uuid-major-minor key used to match signals.
 */
package com.obnono.cubeacon;

import android.graphics.Color;

import org.json.JSONObject;

public class CBBeacon {

    String beaconId;
    String mapId;
    String groupId;
    String name;
    String uuid;
    int major;
    int minor;
    int color;

    BeaconSignal lastProximity;
    CBStoryline storyline;

    CBBeacon() {

    }

    /**
     * A missing or malformed major, minor or colour makes Integer.parseInt or Color.parseColor
     * throw an unchecked exception rather than JSONException.
     */
    CBBeacon(JSONObject jsonObject) {
        this();
        beaconId = jsonObject.optString("_id");
        mapId = jsonObject.optString("mapId");
        groupId = jsonObject.optString("groupId");
        name = jsonObject.optString("name");
        uuid = jsonObject.optString("UUID");
        // Major and minor arrive as hexadecimal strings, for example "1a" parses to 26.
        major = Integer.parseInt(jsonObject.optString("major"), 16);
        minor = Integer.parseInt(jsonObject.optString("minor"), 16);
        color = Color.parseColor(jsonObject.optString("color"));
    }

    public String getBeaconID() {
        return beaconId;
    }

    String getMapId() {
        return mapId;
    }

    String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getProximityUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getColor() {
        return color;
    }

    BeaconSignal getProximity() {
        return lastProximity;
    }

    public CBStoryline getStoryline() {
        return storyline;
    }

    @Override
    public String toString() {
        // Prints decimal numbers, for example UUID U with major 26 and minor 5 gives "U-26-5". It
        // must stay in step with the key CBApp builds from scan signals.
        return String.format("%s-%d-%d", uuid, major, minor);
    }
}
