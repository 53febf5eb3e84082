package com.brivelor.cloud.analytics;

public class ConstantValues {
    static final String BASE_URL_US = "https://api.brivelor.com/api";
    static final String BASE_URL_JP = "https://api-jp.brivelor.com/api";
    static final String BASE_URL_CN = "https://api-cn2.brivelor.com/api";
    //Event threshold count
    public static final int MAX_EVENT_PER_SESSION = 50;
    //Event upload interval: MAX_EVENT_UPLOAD_REPEAT_TIME
    public static final long MAX_EVENT_UPLOAD_REPEAT_TIME = 60 * 60 * 1000;
    //Event upload interval: MIN_EVENT_UPLOAD_REPEAT_TIME
    public static final long MIN_EVENT_UPLOAD_REPEAT_TIME = 5 * 60 * 1000;
    //Event upload margin
    public static final int MARGIN = 10;
    static final String SDK_VERSION = "2.1.6";
}
