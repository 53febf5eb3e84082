/*
 * Stand-in for the photo service SDK's Scope: what an authorization lets the app do.
 */
package com.brivelor.sdk.photocolle;

public enum Scope {
    READ, WRITE
}
