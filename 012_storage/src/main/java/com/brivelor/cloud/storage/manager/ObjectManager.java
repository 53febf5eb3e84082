package com.brivelor.cloud.storage.manager;

import com.brivelor.cloud.storage.Client;

/**
 * Generic object collection whose type becomes the path segment after the user.
 */
public class ObjectManager extends EntityManager {
    private String mType;

    public ObjectManager(Client client, String type) {
        super(client);
        // A null type falls back to "object".
        if (type == null) {
            this.mType = "object";
        } else {
            this.mType = type;
        }
    }

    @Override
    String getType() {
        return this.mType;
    }
}
