/*
 * Declares an empty package-private interface with no methods.
 */
package com.brivelor.cloud.storage;

interface KiiOwnable {

}
