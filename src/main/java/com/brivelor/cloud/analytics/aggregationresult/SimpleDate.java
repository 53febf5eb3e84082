package com.brivelor.cloud.analytics.aggregationresult;

import java.util.Locale;

/**
 * A calendar day of a DateRange; toString gives the form the result query sends: YYYY-MM-DD.
 */
public class SimpleDate {
    private final int year;
    private final int month;
    private final int day;

    /**
     * @param month 1 to 12
     * @param day   1 to 31
     */
    public SimpleDate(int year, int month, int day) {
        // Each field is checked on its own: any day up to 31 passes for any month, and the year is
        // not limited.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            throw new IllegalArgumentException("Invalid date: " + year + "-" + month + "-" + day);
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String toString() {
        // For (7, 3, 5) this gives "0007-03-05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }
}
