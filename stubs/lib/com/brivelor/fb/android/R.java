/*
 * Part of the stand-in for the Facebook Android library (a sign-in service): its generated
 * resource ids, which nothing in this project reads.
 */
package com.brivelor.fb.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int close_kiifb=0x7f020000;
        public static int facebook_icon_kiifb=0x7f020001;
    }
}
