/*
 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone, creating a new
 * formatter on each call.
 */
package com.cydalin.vlogit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    public static String formatDateTime(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(timestamp));
    }
}
