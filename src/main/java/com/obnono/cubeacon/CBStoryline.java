package com.obnono.cubeacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A story of a storyline: the campaign that a beacon event shows.
 */
public class CBStoryline {
    private final JSONObject story;

    CBStoryline(JSONObject story) {
        // A null story becomes an empty object, so every getter returns an empty string instead of
        // failing.
        this.story = story == null ? new JSONObject() : story;
    }

    /**
     * @return the event it is bound to: IMMEDIATE, NEAR, FAR, ENTER or EXIT
     */
    public String getEvent() {
        return story.optString("event");
    }

    /**
     * @return the kind of campaign, e.g. IMAGE
     */
    public String getCampaign() {
        return story.optString("campaign");
    }

    public String getDetailId() {
        return story.optString("detailId");
    }

    public String getImageUrl() {
        return story.optString("urlImageAndroid");
    }

    public String getStorylineId() {
        return story.optString("storylineId");
    }

    public String getStorylineTitle() {
        return story.optString("storylineTitle");
    }

    /**
     * @return false only when the story's days leave out the day of the date, given by its short
     *         or full English name
     */
    public boolean isShownOn(Date date) {
        JSONObject showOn = story.optJSONObject("showOn");
        if (showOn == null) {
            return true;
        }
        // Locale.US keeps day names English whatever the device language; the short name wins, so
        // a map with "Mon" and "Monday" uses "Mon".
        for (String pattern : new String[] {"EEE", "EEEE"}) {
            String day = new SimpleDateFormat(pattern, Locale.US).format(date);
            if (showOn.has(day)) {
                // A value that cannot be read as a boolean counts as false.
                return showOn.optBoolean(day);
            }
        }
        // No entry for the day means the story is shown.
        return true;
    }
}
