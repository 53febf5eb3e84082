package com.brivelor.cloud.analytics.aggregationresult;

/**
 * This class represents the date range of result query.
 */
public class DateRange {
    private SimpleDate start;
    private SimpleDate end;

    /**
     * Constructor
     * @param start start date of the range
     * @param end end date of the range
     * @throws IllegalArgumentException the start or end date is null
     */
    public DateRange(SimpleDate start, SimpleDate end) {
        // Both ends are required; no ordering between start and end is enforced here.
        if (start == null || end == null) {
            throw new IllegalArgumentException("start/end date is null");
        }

        this.start = start;
        this.end = end;
    }

    public SimpleDate getStart() {
        return start;
    }

    public SimpleDate getEnd() {
        return end;
    }
}
