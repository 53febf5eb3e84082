package com.brivelor.cloud.storage;

/**
 * Marker of what holds a body that a resumable transfer moves: a KiiObject or a KiiFile.
 */
public interface FileHolder {
}
