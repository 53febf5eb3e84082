/*
 * Declares an empty package-private interface with no members.
 */
package com.brivelor.cloud.storage.query;

interface KiiQueryMarker {

}
