package com.brivelor.cloud.storage.utils;

import java.io.File;
import java.net.URLConnection;

/**
 * MIME types and suffixes of file names.
 */
public class MimeUtil {

    /**
     * @return the MIME type that the file's name suggests, application/octet-stream if none
     */
    public static String getInfoByFile(File file) {
        // Only the name's extension is used, so the file does not need to exist.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * @return the part of the file name after its last dot, null if it has none
     */
    public static String getSuffixOfFile(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // For example, "a.tar.gz" gives "gz", and "name." gives "".
        return dot < 0 ? null : fileName.substring(dot + 1);
    }
}
