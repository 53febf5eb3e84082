/*
 * Stand-in for the photo service SDK's FileType: the kinds of file the service stores.
 */
package com.brivelor.sdk.photocolle;

public enum FileType {
    IMAGE, VIDEO;

    public String getLabel() {
        return name().toLowerCase();
    }
}
