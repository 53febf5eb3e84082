package com.brivelor.cloud.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that {@link KiiTopic#sendMessage(KiiPushMessage)} sends: its data is what the
 * subscribers receive.
 */
public class KiiPushMessage {

    private final JSONObject data;

    private KiiPushMessage(JSONObject data) {
        // The caller's JSONObject is stored as given; no copy is made here, so later changes to it
        // show up in the message.
        this.data = data;
    }

    /**
     * @param data the message's data
     * @return a builder of the message
     */
    public static Builder buildWith(JSONObject data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        return new Builder(data);
    }

    JSONObject toJSON() {
        try {
            // Subscribers get the message's data under the "data" key of the body that is sent.
            return new JSONObject().put("data", data);
        } catch (JSONException e) {
            // The key is a fixed, non-null string, so this checked exception is not expected here.
            throw new RuntimeException("Unexpected error.", e);
        }
    }

    /**
     * Builder of {@link KiiPushMessage}.
     */
    public static class Builder {
        private final JSONObject data;

        private Builder(JSONObject data) {
            this.data = data;
        }

        public KiiPushMessage build() {
            return new KiiPushMessage(data);
        }
    }
}
