/*
 * Declares an empty package-private marker interface with no members.
 */
package com.brivelor.cloud.storage.callback;

interface CallbackMarker {

}
