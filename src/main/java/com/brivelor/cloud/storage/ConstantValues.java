/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.brivelor.cloud.storage;

class ConstantValues {
}
