/*
 * Typed get, opt and set accessors over one JSONObject held in mJSON. A subclass must assign mJSON
 * before any call; KiiEvent does this in its constructor. The get* methods turn a missing or
 * mistyped value into the unchecked KiiAnalyticsFormatException, while the opt* methods return a
 * fallback or null. Every public setter first checks the key with KiiEvent.validateKey: a letter
 * followed by up to 63 letters, digits or underscores. The protected JSONObject and JSONArray
 * setters skip that check. Array setters reject null or empty input and store a JSONArray, and
 * array getters rebuild a primitive array one element at a time.
 */
package com.brivelor.cloud.analytics;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ abstract class JsonBase {
    /**
     * This is the backing object; while it is null every accessor throws NullPointerException.
     */
    protected JSONObject mJSON;

    public boolean has(final String key) {
        return mJSON.has(key);
    }
    public void remove(final String key) {
        mJSON.remove(key);
    }
    public String getString(final String key) {
        try {
            // org.json coerces non-string values, so a stored number 7 comes back as "7"; only a
            // missing key reaches the catch.
            return mJSON.getString(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }

    public String optString(final String key, final String fallback) {
        return mJSON.optString(key, fallback);
    }

    public void set(final String key, final String value) {
        KiiEvent.validateKey(key);

        // TextUtils.isEmpty treats null and "" alike, so an empty string can never be stored
        // through this setter; use remove to clear a key.
        if (TextUtils.isEmpty(value)) {
            throw new KiiAnalyticsFormatException("Value can not be null or empty");
        }

        try {
            // put replaces any earlier value under the same key, whatever type that value had.
            mJSON.put(key, value);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    public boolean getBoolean(final String key) {
        try {
            // org.json also accepts the strings "true" and "false" here, ignoring case; any other
            // value throws.
            return mJSON.getBoolean(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }
    public boolean optBoolean(final String key, final boolean fallback) {
        return mJSON.optBoolean(key, fallback);
    }


    public void set(final String key, final boolean value) {
        KiiEvent.validateKey(key);
        try {
            mJSON.put(key, value);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    public int getInt(final String key) {
        try {
            // Numbers and numeric strings are coerced, and a fraction is truncated: a stored 7.9
            // or "7.9" returns 7.
            return mJSON.getInt(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }

    public int optInt(final String key, final int fallback) {
        return mJSON.optInt(key, fallback);
    }

    public void set(final String key, final int value) {
        KiiEvent.validateKey(key);
        try {
            mJSON.put(key, value);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    public long getLong(final String key) {
        try {
            // This uses the same coercion as getInt, but with a long result.
            return mJSON.getLong(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }

    public long optLong(final String key, final long fallback) {
        return mJSON.optLong(key, fallback);
    }

    public void set(final String key, final long value) {
        KiiEvent.validateKey(key);
        try {
            mJSON.put(key, value);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }


    /**
     * Because the parameter is varargs, setIntArray("k") with no values arrives as a zero-length
     * array and is rejected below. setIntArray("k", 1, 2) stores [1,2].
     */
    public void setIntArray(final String key, final int... value) {
        KiiEvent.validateKey(key);
        // This is reached only when a caller passes an explicit (int[]) null.
        if (value==null) {
            throw new IllegalArgumentException("Value can not be null");
        } else if (value.length<=0) {
            throw new IllegalArgumentException("Expects an array which size is greater than zero");
        }

        JSONArray jsonArray = new JSONArray();
        for (int values : value) {
            jsonArray.put(values);
        }
        try {
            mJSON.put(key, jsonArray);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    /**
     * The conversion is all or nothing: a missing key, a non-array value or any element that
     * cannot be read as an int throws.
     */
    public int[] getIntArray(final String key) {
        try {
            JSONArray jsonArray = mJSON.getJSONArray(key);
            int[] jArray = new int[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                jArray[i] = jsonArray.getInt(i);
            }
            return jArray;
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("No int array assosiated with the specified key:"
                    + key, e);
        }
    }

    public int[] optIntArray(final String key) {
        // The lookup distinguishes "absent" from "present but not an array"; both return null
        // without throwing.
        if (!mJSON.has(key)) return null;

        JSONArray jsonArray = mJSON.optJSONArray(key);
        if (jsonArray == null) return null;

        int[] jArray;
        try {
            jArray = new int[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                jArray[i] = jsonArray.getInt(i);
            }
        } catch (JSONException e) {
            // A single bad element discards the whole result, so [1,"x"] gives null instead of a
            // partial array.
            jArray = null;
        }
        return jArray;
    }

    public void setStringArray(final String key, final String... value) {
        KiiEvent.validateKey(key);
        if (value == null) {
            throw new IllegalArgumentException("Value can not be null");
        } else if (value.length <= 0) {
            throw new IllegalArgumentException("Expects an array which size is greater than zero");
        }

        JSONArray jsonArray = new JSONArray();
        for (String item : value) {
            jsonArray.put(item);
        }

        try {
            mJSON.put(key, jsonArray);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }


    public String[] getStringArray(final String key) {
        try {
            JSONArray jsonArray = mJSON.getJSONArray(key);
            String[] jArray = new String[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                // getString coerces numbers, so a stored [1,2] reads back as {"1","2"}.
                jArray[i] = jsonArray.getString(i);
            }
            return jArray;
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("No int array assosiated with the specified key:"
                    + key, e);
        }
    }

    public String[] optStringArray(final String key) {
        if (!mJSON.has(key)) return null;

        JSONArray jsonArray = mJSON.optJSONArray(key);
        if (jsonArray == null) return null;

        String[] jArray;
        try {
            jArray = new String[jsonArray.length()];
            for (int i=0; i < jsonArray.length(); i++) {
                jArray[i] = jsonArray.getString(i);
            }
        } catch (JSONException e) {
            jArray = null;
        }
        return jArray;
    }

    public void setLongArray(final String key, final long... value) {
        KiiEvent.validateKey(key);
        if (value==null) {
            throw new IllegalArgumentException("Value can not be null");
        } else if (value.length<=0) {
            throw new IllegalArgumentException("Expects an array which size is greater than zero");
        }

        JSONArray jsonArray = new JSONArray();
        for (long values : value) {
            jsonArray.put(values);
        }

        try {
            mJSON.put(key, jsonArray);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }


    public long[] getLongArray(final String key) {
        try {
            JSONArray jsonArray = mJSON.getJSONArray(key);
            long[] jArray = new long[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                // Elements are coerced as in getLong, so a stored 3.9 becomes 3.
                jArray[i] = jsonArray.getLong(i);
            }
            return jArray;
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("No int array assosiated with the specified key:"
                    + key, e);
        }
    }


    public long[] optLongArray(final String key) {
        if (!mJSON.has(key)) return null;

        JSONArray jsonArray = mJSON.optJSONArray(key);
        if (jsonArray == null) return null;

        long[] jArray;
        try {
            jArray = new long[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                jArray[i] = jsonArray.getLong(i);
            }
        } catch (JSONException e) {
            jArray = null;
        }
        return jArray;
    }

    public void setFloatArray(final String key, final float... value) {
        KiiEvent.validateKey(key);
        if (value==null) {
            throw new IllegalArgumentException("Value can not be null");
        } else if (value.length<=0) {
            throw new IllegalArgumentException("Expects an array which size is greater than zero");
        }

        JSONArray jsonArray = new JSONArray();
        for (float values : value) {
            // Each float is boxed as a Double, and widening exposes binary error: 0.1f is stored
            // as 0.10000000149011612.
            jsonArray.put(Double.valueOf(values));
        }

        try {
            mJSON.put(key, jsonArray);
        } catch (JSONException e) {
            // Never reach here
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }


    public float[] getFloatArray(final String key) {
        try {
            JSONArray jsonArray = mJSON.getJSONArray(key);
            float[] jArray = new float[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                // Narrowing back to float restores the original value, so 0.10000000149011612
                // becomes 0.1f again.
                jArray[i] = (float)jsonArray.getDouble(i);
            }
            return jArray;
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("No int array assosiated with the specified key:"
                    + key, e);
        }
    }


    public float[] optFloatArray(final String key) {
        if (!mJSON.has(key)) return null;

        JSONArray jsonArray = mJSON.optJSONArray(key);
        if (jsonArray == null) return null;

        float[] jArray;
        try {
            jArray = new float[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                jArray[i] = (float)jsonArray.getDouble(i);
            }
        } catch (JSONException e) {
            jArray = null;
        }
        return jArray;
    }

    /**
     * The protected raw accessors give subclasses direct JSONObject and JSONArray access for
     * nested data.
     */
    protected JSONObject getJSONObject(final String key) {
        try {
            return mJSON.getJSONObject(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }

    protected JSONObject optJSONObject(final String key) {
        return mJSON.optJSONObject(key);
    }

    /**
     * Unlike the public setters, this one does no key validation, so keys that validateKey
     * rejects, such as a leading underscore, are accepted. A null value makes org.json remove the
     * key.
     */
    protected void set(final String key, final JSONObject value) {
        try {
            mJSON.put(key, value);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    protected JSONArray getJSONArray(final String key) {
        try {
            return mJSON.getJSONArray(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }


    protected JSONArray optJSONArray(final String key) {
        return mJSON.optJSONArray(key);
    }

    protected void set(final String key, final JSONArray value) {
        try {
            mJSON.put(key, value);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }

    public float getFloat(final String key) {
        try {
            // The value is read as a double and narrowed, so integers and numeric strings are
            // accepted too.
            return (float) mJSON.getDouble(key);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Key has not exist" + key, e);
        }
    }

    public float optFloat(final String key, final float fallback) {
        // The float fallback is widened to double for optDouble and then narrowed back, so the
        // caller gets it unchanged when the key is missing or not numeric.
        return (float) mJSON.optDouble(key, fallback);
    }

    public void set(final String key, final float value) {
        KiiEvent.validateKey(key);
        try {
            // There is no float overload, so this resolves to put(String, double). org.json
            // rejects NaN and infinities there, so set("k", Float.NaN) ends in
            // KiiAnalyticsFormatException.
            mJSON.put(key, value);
        } catch (JSONException e) {
            throw new KiiAnalyticsFormatException("Invalid key value pair key:" + key
                    + " value: " + value, e);
        }
    }
}
