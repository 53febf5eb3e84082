package com.brivelor.cloud.storage;

/**
 * Marker of what a push subscription can subscribe to: a topic or a bucket.
 */
public interface KiiSubscribable {
}
