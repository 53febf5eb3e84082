/*
 * Appends whichever parts of a ResultQuery are set to a base URL as query parameters and returns
 * the rebuilt URL string. The order is group, then startDate and endDate, then numbered filter
 * name/value pairs. Uri.Builder encodes each value.
 */
package com.brivelor.cloud.analytics.aggregationresult;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.storage.utils.Log;

import java.util.Map;

public class ResultQueryUtil {
    private static final String LOG_TAG = "ResultQueryUtil";

    /**
     * This function adds the query's parameters to the given URL.
     * 
     * @param baseUrl URL to add params to
     * @param resultQuery Query class
     * @return URL with Parameter
     */
    public static String addQueryParams(String baseUrl, ResultQuery resultQuery) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        String groupingKey = resultQuery.getGroupingKey();

        // group key
        if (!TextUtils.isEmpty(groupingKey)) {
            builder.appendQueryParameter("group", groupingKey);
        }

        // date range
        DateRange dateRange = resultQuery.getDateRange();
        if (dateRange != null) {
            SimpleDate startDate;
            SimpleDate endDate;
            startDate = dateRange.getStart();
            endDate = dateRange.getEnd();

            // Dates are written with SimpleDate.toString, so their text format is whatever that
            // method produces.
            builder.appendQueryParameter("startDate", startDate.toString());
            builder.appendQueryParameter("endDate", endDate.toString());
        }

        // filter
        Filter filter = resultQuery.getFilter();
        if (filter != null) {
            Map<String, String> filterMap = filter.getMap();
            if (filterMap.size() > 0) {
                // Pairs are numbered from 1 in the map's iteration order, which for Filter's
                // LinkedHashMap is insertion order. Adding a=1 then b=true yields filter1.name=a,
                // filter1.value=1, filter2.name=b, filter2.value=true.
                int cnt = 0;
                for (String key : filterMap.keySet()) {
                    String value = filterMap.get(key);
                    Log.v(LOG_TAG, "key: " + key + " value:" + value);
                    builder.appendQueryParameter("filter" + (cnt + 1) + ".name", key);
                    builder.appendQueryParameter("filter" + (cnt + 1) + ".value", value);
                    cnt++;
                }
            }
        }
        return builder.build().toString();
    }
}
