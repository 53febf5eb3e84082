package com.brivelor.cloud.storage.engine;

import org.apache.http.Header;

/**
 * What KiiCloudEngine read of a successful response.
 */
public class ApiResponse {
    /**
     * Unset fields stay null or 0. parseResponse never fills contentType.
     */
    public int status;
    public String body;
    public Header[] headers;
    public String eTag;
    public String contentLength;
    public String contentType;
}
