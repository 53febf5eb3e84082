package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;

/**
 * Makes the hash that tells whether a file is the one an upload began with.
 */
public interface HashGenerator {
    /**
     * Equal results for two calls mean the file is treated as unchanged.
     */
    String getHash(File sourceFile);
}
