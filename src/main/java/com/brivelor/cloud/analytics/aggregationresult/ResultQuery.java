/*
 * Holds the three optional parts of an analytics result query (a Filter, a grouping key and a
 * DateRange), which ResultQueryUtil turns into URL parameters. The plain setters store any value
 * as given. The Builder instead rejects null, empty or invalid input in its with-methods, and its
 * build requires at least one part to be set. Outside the package a Builder is obtained through
 * the static builderWith methods, because its constructor is package-private.
 */
package com.brivelor.cloud.analytics.aggregationresult;

import com.brivelor.cloud.analytics.KiiEvent;

/**
 * A Result Query is a query to generate result of EventRecords.
 */
public class ResultQuery {
    private Filter filter;
    private String groupingKey;
    private DateRange dateRange;

    /**
     * Set grouping key
     * @param groupingKey
     */
    public void setGrouping(String groupingKey) {
        this.groupingKey = groupingKey;
    }

    /**
     * Set filter
     * @param filter
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Set date range
     * @param dateRange
     */
    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public Filter getFilter() {
        return this.filter;
    }

    public String getGroupingKey() {
        return this.groupingKey;
    }

    public DateRange getDateRange() {
        return this.dateRange;
    }

    public static Builder builderWithFilter(Filter filter) {
        return new Builder().withFilter(filter);
    }

    public static Builder builderWithGroupingKey(String groupingKey) {
        return new Builder().withGroupingKey(groupingKey);
    }

    public static Builder builderWithDateRange(DateRange dateRange) {
        return new Builder().withDateRange(dateRange);
    }

    /**
     * Builder of ResultQuery
     */
    public static final class Builder {
        /**
         * Each part stays null until its with-method accepts a value, and build copies only the
         * non-null parts.
         */
        Filter filter = null;
        String groupingKey = null;
        DateRange dateRange = null;

        Builder() {
        }

        public Builder withFilter(Filter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("Filter must not be null");
            }
            // An empty Filter would add no parameters to the URL, so it is refused here.
            if (filter.getMap().isEmpty()) {
                throw new IllegalArgumentException("Filter must have at least one element");
            }
            this.filter = filter;
            return this;
        }

        public Builder withGroupingKey(String key) {
            // The key must pass KiiEvent.isValidKey, from the same class whose validateKey guards
            // Filter keys.
            if (!KiiEvent.isValidKey(key)) {
                throw new IllegalArgumentException("given key is empty or invalid");
            }
            this.groupingKey = key;
            return this;
        }

        public Builder withDateRange(DateRange dateRange) {
            if (dateRange == null) {
                throw new IllegalArgumentException("dateRange must not be null");
            }
            this.dateRange = dateRange;
            return this;
        }

        public ResultQuery build() {
            // For example, a Builder made by builderWithDateRange passes this check because its
            // dateRange is already set.
            if (filter == null && dateRange == null && groupingKey == null) {
                throw new IllegalStateException(
                        "At least one of filter, dateRange, or groupingKey must be specified.");
            }

            ResultQuery rtn = new ResultQuery();
            if (filter != null) {
                rtn.filter = filter;
            }
            if (dateRange != null) {
                rtn.dateRange = dateRange;
            }
            if (groupingKey != null) {
                rtn.groupingKey = groupingKey;
            }
            return rtn;
        }
    }

}
