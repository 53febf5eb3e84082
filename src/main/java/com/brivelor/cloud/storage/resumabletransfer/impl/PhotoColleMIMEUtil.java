/*
 * Maps a file extension, matched regardless of case, to the MIME type of the photo and video
 * formats listed here; any other extension, and a null one, gives null.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.HashMap;
import java.util.Locale;

public class PhotoColleMIMEUtil {

    private static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("jpg" , "image/jpeg");
        MIME_TYPES.put("jpeg" , "image/jpeg");
        MIME_TYPES.put("jpe" , "image/jpeg");
        MIME_TYPES.put("3gp" , "video/3gpp");
        MIME_TYPES.put("avi" , "video/avi");
        MIME_TYPES.put("mov" , "video/quicktime");
        MIME_TYPES.put("mp4" , "video/mp4");
        MIME_TYPES.put("mts" , "video/vnd.mts");
        MIME_TYPES.put("m2ts" , "video/mpeg");
    }
    
    public static String getMIMETypeByExtension(String fileExtension) {
        if(fileExtension == null) {
            return null;
        }

        // Lowercasing with Locale.ENGLISH keeps matches independent of the device locale, so "AVI"
        // still finds video/avi under a Turkish locale.
        return MIME_TYPES.get(fileExtension.toLowerCase(Locale.ENGLISH));
    }

}
