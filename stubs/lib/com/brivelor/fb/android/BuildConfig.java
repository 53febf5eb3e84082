/*
 * Part of the stand-in for the Facebook Android library (a sign-in service): its generated
 * build settings.
 */
package com.brivelor.fb.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
