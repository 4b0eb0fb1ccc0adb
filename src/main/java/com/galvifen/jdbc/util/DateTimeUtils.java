/*
 * Tells whether text is an ISO date or date-time by trying each formatter in turn and taking any
 * successful parse as a yes.
 */
package com.galvifen.jdbc.util;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

public final class DateTimeUtils {

    /**
     * ISO dates and date-times, with or without an offset or zone.
     */
    private static final List<DateTimeFormatter> FORMATS = List.of(
            DateTimeFormatter.ISO_DATE,
            DateTimeFormatter.ISO_DATE_TIME);

    private DateTimeUtils() {
        throw new UnsupportedOperationException("Cannot instantiate DateTimeUtils");
    }

    public static boolean isDateTime(final String text) {
        for (final DateTimeFormatter format : FORMATS) {
            try {
                // The parsed value is discarded; only success matters. A bare date passes the
                // first formatter, while a date with a time fails it and passes the second.
                format.parse(text);
                return true;
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return false;
    }
}
