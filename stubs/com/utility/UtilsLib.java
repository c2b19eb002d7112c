// Stand-in for the maker's own utility library (com.utility), which no registry serves:
// only the members this app calls.
package com.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsLib {
    /** Formats a time in the default time zone, e.g. getDateTime(millis, "HH:mm"). */
    public static String getDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
