package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;

/**
 * Simple implementation of generating hash for identifying file.
 * 
 */
public class LWHashGenerator implements HashGenerator {

    /**
     * Example: last modified 1000 and length 2048 give "1000:2048". Files with equal timestamp and
     * length get equal hashes.
     */
    @Override
    public String getHash(File sourceFile) {
       long lastModified = sourceFile.lastModified();
       long length = sourceFile.length();
       return lastModified + ":" + length;
    }

}
