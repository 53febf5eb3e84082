/*
 * Keeps a user's, object's or file's fields in one JSONObject. The public setters fill it after
 * checking the key, subclasses fill it unchecked through setValue, and sendData posts it as the
 * request body. Getters come in two kinds: those without a fallback wrap org.json's JSONException
 * in the unchecked IllegalKiiBaseObjectFormatException, and those with one check the stored type
 * and never throw.
 */
package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value data of a user, object or file, kept as JSON. The setters refuse the reserved keys
 * that the subclass names and keys of a wrong format; the getters with a fallback return it when
 * the key is absent or of another type.
 */
public abstract class KiiBaseObject {

    protected JSONObject data = new JSONObject();

    /**
     * Held as the subclass passes it; assertKey reads it on every set and remove.
     */
    private final Set<String> reservedKeys;

    protected KiiBaseObject(Set<String> reservedKeys) {
        this.reservedKeys = reservedKeys;
    }

    /**
     * Stores the value with no key check: for the subclasses' own fields.
     */
    void setValue(String key, Object value) {
        // Skips assertKey, so this is the way to write reserved keys; org.json's own failures
        // surface unchecked.
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Sends this object's data as the JSON body of the request, with the app's headers and the
     * current user's token.
     */
    ApiResponse sendData(HttpEntityEnclosingRequestBase request) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        KiiBucket.setHeaders(request);
        StringEntity entity = new StringEntity(data.toString(), "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        return KiiCloudEngine.httpRequest(request);
    }

    /**
     * Throws IllegalArgumentException for an empty, reserved or malformed key.
     */
    protected void assertKey(String key) {
        // The checks run in order: empty, then reserved, then format. A key is reported by the
        // first check it fails.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key can not be null or empty string");
        }
        if (reservedKeys.contains(key)) {
            throw new IllegalArgumentException("The key can not be modified!" + key);
        }
        if (!Utils.validateKey(key)) {
            throw new IllegalArgumentException(
                    "Invalid key((1-64 characters, contain only letters and number)):"
                            + key);
        }
    }

    private void put(String key, Object value) {
        assertKey(key);
        // A null would make org.json's put drop the key, so set could quietly delete a field; a
        // null is refused instead.
        if (value == null) {
            throw new IllegalArgumentException("Value can not be null");
        }
        setValue(key, value);
    }

    public void set(String key, String value) {
        put(key, value);
    }

    public void set(String key, int value) {
        put(key, value);
    }

    public void set(String key, long value) {
        put(key, value);
    }

    public void set(String key, boolean value) {
        put(key, value);
    }

    public void set(String key, JSONObject value) {
        put(key, value);
    }

    public void set(String key, JSONArray value) {
        put(key, value);
    }

    /**
     * The Uri is stored as its string form; getUri parses it back.
     */
    public void set(String key, Uri value) {
        // A null Uri reaches put as null and is refused there.
        put(key, value == null ? null : value.toString());
    }

    /**
     * There is no key check here, so reserved keys can be queried.
     */
    public boolean has(String key) {
        return data.has(key);
    }

    public void remove(String key) {
        // Reserved keys can't be removed; removing an absent, valid key does nothing.
        assertKey(key);
        data.remove(key);
    }

    public String getString(String key) {
        try {
            // A missing key throws IllegalKiiBaseObjectFormatException rather than returning null.
            return data.getString(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public String getString(String key, String fallback) {
        // There is no coercion: a stored 5 under the key returns the fallback, not "5".
        Object value = data.opt(key);
        return value instanceof String ? (String) value : fallback;
    }

    public int getInt(String key) {
        try {
            return data.getInt(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public int getInt(String key, int fallback) {
        Object value = data.opt(key);
        // Any stored number counts and is narrowed by intValue: 2.9 gives 2, and a long of
        // 3000000000 wraps to -1294967296.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    public long getLong(String key) {
        try {
            return data.getLong(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public long getLong(String key, long fallback) {
        Object value = data.opt(key);
        // A stored 2.9 gives 2; a string such as "7" gives the fallback.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    public boolean getBoolean(String key) {
        try {
            return data.getBoolean(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        Object value = data.opt(key);
        // Only a real Boolean counts; the string "true" yields the fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public JSONObject getJSONObject(String key) {
        try {
            return data.getJSONObject(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String key) {
        try {
            return data.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String key, JSONArray fallback) {
        // optJSONArray gives null for an absent key or for a value of another type, so both cases
        // take the fallback.
        JSONArray value = data.optJSONArray(key);
        return value != null ? value : fallback;
    }

    public Uri getUri(String key) {
        // Goes through getString, so a missing key throws before parsing.
        return Uri.parse(getString(key));
    }
}
