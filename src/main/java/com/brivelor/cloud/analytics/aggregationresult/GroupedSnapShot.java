/*
 * Holds one named series of a grouped result: a start point, an interval between points and a data
 * array. All are set once in the constructor and exposed only through getters, and getData returns
 * the stored array itself, not a copy.
 */
package com.brivelor.cloud.analytics.aggregationresult;

import org.json.JSONArray;

/**
 * This class represents the snapshot of grouped result query.
 */
public class GroupedSnapShot {
    private String name;
    private long pointStart;
    private long pointInterval;
    private JSONArray data;

    public GroupedSnapShot(String name, long pointStart, long pointInterval, JSONArray data) {
        this.name = name;
        this.pointStart = pointStart;
        this.pointInterval = pointInterval;
        this.data = data;
    }

    public String getName() {
        return this.name;
    }

    public JSONArray getData() {
        return this.data;
    }

    public long getPointStart() {
        return pointStart;
    }

    public long getPointInterval() {
        return pointInterval;
    }
}
