/*
 * Turns each snapshot object in the array, in order, into a GroupedSnapShot built from its name,
 * pointStart, pointInterval and data, then wraps the list in a GroupedResult. A missing or
 * mistyped field throws org.json's JSONException, and an empty array gives an empty result.
 */
package com.brivelor.cloud.analytics.aggregationresult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a GroupedResult from the snapshots of a result response.
 */
public class GroupedResultFactory {

    public static GroupedResult createFromSnapshots(JSONArray snapshots) throws JSONException {
        List<GroupedSnapShot> list = new ArrayList<GroupedSnapShot>();
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject snapshot = snapshots.getJSONObject(i);
            list.add(new GroupedSnapShot(snapshot.getString("name"), snapshot.getLong("pointStart"),
                    snapshot.getLong("pointInterval"), snapshot.getJSONArray("data")));
        }
        return new GroupedResult(list);
    }
}
