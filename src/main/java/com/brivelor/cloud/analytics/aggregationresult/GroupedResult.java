package com.brivelor.cloud.analytics.aggregationresult;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is returned as result of grouped result query
 */
public class GroupedResult implements AnalyticsResult {
    private List <GroupedSnapShot>snapShots;

    
    /**
     * The list is stored as given, so later changes by the caller are visible here.
     */
    public GroupedResult(List <GroupedSnapShot>snapShots) {
        this.snapShots = snapShots;
    }

    public List<GroupedSnapShot> getSnapShots() {
        // Returns a copy so callers cannot alter the stored list, though the snapshots themselves
        // are shared.
        return new ArrayList<GroupedSnapShot>(this.snapShots);
    }
}
