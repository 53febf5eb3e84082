package com.brivelor.cloud.storage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
