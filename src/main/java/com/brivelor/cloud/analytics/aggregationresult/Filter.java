package com.brivelor.cloud.analytics.aggregationresult;

import android.text.TextUtils;

import com.brivelor.cloud.analytics.KiiAnalyticsFormatException;
import com.brivelor.cloud.analytics.KiiEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Filter defines the filtering condition as key/value pairs.
 */
public class Filter {
    /*
     * implementation note: use LinkedHashMap to maintain order and get
     * 
     * addFilter(key, value) will add "filter(order).name=key" and "filter(order).value" pair to queryparam 
     *   ex) "filter3.name=key" "filter3.value=value"
     */
    private Map<String, String> filters = new LinkedHashMap<String, String>();

    /**
     * Keys are validated by KiiEvent; all values are stored as strings, and re-adding a key
     * replaces its value but keeps its original position in the order.
     */
    public void addFilter(String key, boolean value) {
        KiiEvent.validateKey(key);

        filters.put(key, String.valueOf(value));
    }

    public void addFilter(String key, String value) {
        KiiEvent.validateKey(key);
        // Only the String overload rejects null or empty values; the numeric and boolean overloads
        // always yield a non-empty string.
        if (TextUtils.isEmpty(value)) {
            throw new KiiAnalyticsFormatException("Value must not be null/empty");
        }

        filters.put(key, String.valueOf(value));
    }

    public void addFilter(String key, int value) {
        KiiEvent.validateKey(key);

        filters.put(key, String.valueOf(value));
    }

    public void addFilter(String key, long value) {
        KiiEvent.validateKey(key);

        filters.put(key, String.valueOf(value));
    }

    public void addFilter(String key, float value) {
        KiiEvent.validateKey(key);

        filters.put(key, String.valueOf(value));
    }

     /**
      * Returns the live map, so callers can change the filter without validation.
      */
     public Map<String, String> getMap() {
        return filters;
    }

     public String get(String key) {
        return this.filters.get(key);
    }
}
