/*
 * Sends raw HTTP requests through KiiCloudEngine.httpRequest to the shared CloudServer and checks
 * that each error status comes back as its typed exception, with its reason, body or status kept.
 * request adds the app id and key headers to every call. failure runs a request that must throw
 * one of the listed exceptions and returns that exception for inspection.
 */
package com.brivelor.cloud.storage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.standin.CloudServer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiiCloudEngineTest {

    /**
     * The key is a parameter so that one call can send a wrong key and get ForbiddenException.
     */
    private static HttpUriRequest request(HttpUriRequest request, String key) {
        request.setHeader("X-Kii-AppID", "app");
        request.setHeader("X-Kii-AppKey", key);
        return request;
    }

    private static Exception failure(HttpUriRequest request) throws Exception {
        try {
            KiiCloudEngine.httpRequest(request);
        } catch (BadRequestException | UnauthorizedException | ForbiddenException
                | NotFoundException | ConflictException | UndefinedException e) {
            return e;
        }
        // Reached only when the request did not throw, which fails the test.
        fail();
        return null;
    }

    @Test
    public void errorStatusesMapToTypedExceptions() throws Exception {
        String api = CloudServer.shared().baseUrl() + "/apps/app/";
        HttpPost badJson = (HttpPost) request(new HttpPost(api + "users"), "key");
        // A body that is not valid JSON maps to the INVALID_JSON reason.
        badJson.setEntity(new StringEntity("{not json", "UTF-8"));
        assertEquals(BadRequestException.Reason.INVALID_JSON,
                ((BadRequestException) failure(badJson)).getReason());

        HttpUriRequest badToken = request(new HttpGet(api + "users/me"), "key");
        // An unknown bearer token is refused with UnauthorizedException.
        badToken.setHeader("Authorization", "Bearer nope");
        assertEquals(UnauthorizedException.class, failure(badToken).getClass());

        // The right app id with a wrong key gives ForbiddenException.
        assertEquals(ForbiddenException.class,
                failure(request(new HttpGet(api + "users/x"), "wrong")).getClass());

        NotFoundException notFound = (NotFoundException) failure(
                request(new HttpGet(api + "buckets/b/objects/none"), "key"));
        assertEquals(NotFoundException.Reason.OBJECT_NOT_FOUND, notFound.getReason());
        // The exception keeps the raw response body as well as the parsed reason.
        assertEquals("{\"errorCode\":\"OBJECT_NOT_FOUND\"}", notFound.getBody());

        HttpPost register = (HttpPost) request(new HttpPost(api + "users"), "key");
        register.setEntity(new StringEntity("{\"loginName\":\"twice\",\"password\":\"pass1234\"}", "UTF-8"));
        // The first register may succeed, or may already conflict if the name remains from an
        // earlier run; either way the second one must conflict.
        try {
            KiiCloudEngine.httpRequest(register);
        } catch (ConflictException alreadyThere) {
        }
        assertEquals(ConflictException.class, failure(register).getClass());

        HttpPost create = (HttpPost) request(new HttpPost(api + "buckets/b/objects"), "key");
        create.setEntity(new StringEntity("{}", "UTF-8"));
        // Creates an object and reads its id from the response so that its body can be uploaded.
        String id = new JSONObject(KiiCloudEngine.httpRequest(create).body).getString("objectID");
        HttpPut body = (HttpPut) request(
                new HttpPut(api + "buckets/b/objects/" + id + "/body"), "key");
        body.setEntity(new StringEntity("four", "UTF-8"));
        KiiCloudEngine.httpRequest(body);
        HttpUriRequest range = request(new HttpGet(api + "buckets/b/objects/" + id + "/body"), "key");
        // The body is four bytes long, so a range starting at byte 10 cannot be served; status 416
        // has no typed exception and arrives as UndefinedException.
        range.setHeader("Range", "bytes=10-20");
        assertEquals(416, ((UndefinedException) failure(range)).getStatus());
    }
}
