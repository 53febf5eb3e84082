/*
 * Sends analytics HTTP requests. sendRequest executes one request with a client from a shared
 * factory and copies the status, the UTF-8 body and the Content-Type into an ApiResponse.
 * httpRequest builds on it, turning connection failures and statuses of 300 or more into
 * KiiAnalyticsException.
 */
package com.brivelor.cloud.analytics.impl;

import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine._HttpClientFactory;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Sends the analytics requests.
 */
public class KiiAnalyticsEngine {

    private static final _HttpClientFactory clientFactory = new _HttpClientFactory();

    /**
     * @return the response, whatever its status
     */
    public static ApiResponse sendRequest(HttpUriRequest request) throws IOException {
        // A fresh client from the one shared factory serves each request.
        HttpResponse response = clientFactory.createClient().execute(request);
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.status = response.getStatusLine().getStatusCode();
        // A response without an entity, such as one to a HEAD request, leaves the body null.
        apiResponse.body = response.getEntity() == null ? null
                : EntityUtils.toString(response.getEntity(), "UTF-8");
        Header contentType = response.getFirstHeader("Content-Type");
        apiResponse.contentType = contentType == null ? null : contentType.getValue();
        return apiResponse;
    }

    /**
     * @return the response of a status below 300
     * @throws KiiAnalyticsException for another status, with its status and body, or for a failed
     *                               connection
     */
    public static ApiResponse httpRequest(HttpUriRequest request) throws KiiAnalyticsException {
        ApiResponse response;
        try {
            response = sendRequest(request);
        } catch (IOException e) {
            throw new KiiAnalyticsException("Failed to connect to the server", e);
        }
        // A 304 therefore fails while any 2xx passes, and the body travels in the exception.
        if (response.status >= 300) {
            throw new KiiAnalyticsException("Bad response from server", null, response.status,
                    response.body);
        }
        return response;
    }
}
