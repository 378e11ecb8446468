package com.cydalin.vlogit.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number and duration formatting for the UI, with the digits of the default locale. The unit
 * helpers step one unit at a time: millisToSeconds divides by 1000 and is also used for µs to ms
 * and ns to µs; formatDurationFromMicros takes µs, the unit one step finer than formatDuration.
 */
public class FormatUtils {

    /**
     * Divides by 1000, e.g. 12345 gives 12.
     */
    public static long millisToSeconds(long value) {
        return value / 1000;
    }

    /**
     * Multiplies by 1000, e.g. 12 gives 12000.
     */
    public static long secondsToMillis(long value) {
        return value * 1000;
    }

    /**
     * Formats milliseconds as "mm:ss", or "h:mm:ss" from one hour on. Negative values show as 0.
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Formats a duration given in µs, one unit finer than formatDuration, e.g. 65000000 gives
     * "01:05".
     */
    public static String formatDurationFromMicros(long value) {
        return formatDuration(millisToSeconds(value));
    }

    /**
     * Formats milliseconds as seconds with one decimal, e.g. 12345 gives "12.3".
     */
    public static String formatDurationWithTenths(long millis) {
        return String.format(Locale.getDefault(), "%.1f", millis / 1000f);
    }

    /**
     * Formats a ratio from 0 to 1 as a whole percentage, e.g. 0.42 gives "42%".
     */
    public static String formatPercent(float ratio) {
        NumberFormat format = NumberFormat.getPercentInstance(Locale.getDefault());
        format.setMaximumFractionDigits(0);
        return format.format(ratio);
    }

    public static String formatInt(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    /**
     * Formats a byte count with the largest fitting unit and one decimal, e.g. 1572864 gives
     * "1.5 MB"; counts below 1 KB show as bytes.
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return String.format(Locale.getDefault(), "%d B", bytes);
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /**
     * Parses a decimal int; null, empty and unparsable input give 0.
     */
    public static int parseIntOrDefault(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
