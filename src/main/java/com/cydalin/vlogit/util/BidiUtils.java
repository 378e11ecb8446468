/*
 * Produces a visually ordered string for drawing code that lays text out strictly left to right,
 * by reversing each run of right-to-left code points in place. A first pass counts code points and
 * looks for any strong RTL character, returning the input unchanged if there is none. A second
 * pass copies the code points into an array. A third builds the result, reversing each run that
 * starts at a strong RTL character and continues through RTL and neutral characters.
 */
package com.cydalin.vlogit.util;

import android.content.Context;

/**
 * Simple RTL hacks.
 */
public class BidiUtils {

    public static String reorderBidiText(Context context, String source) {
        if (source == null) {
            return null;
        }

        // 1. Build list of codepoints
        final int len = source.length();
        if (len == 0) {
            return source;
        }

        // i walks UTF-16 indices, j fills codeStore and n counts code points; a surrogate pair
        // counts once, so n can be less than len.
        int i = 0;
        int j = 0;
        int n = 0;
        boolean containsRtl = false;
        while (i < len) {
            final int codePoint = source.codePointAt(i);
            if (containsRtl(codePoint)) {
                containsRtl = true;
            }
            i += Character.charCount(codePoint);
            n++;
        }

        if (!containsRtl) {
            return source;
        }

        int[] codeStore = new int[n];
        i = 0;
        while (i < len) {
            codeStore[j] = source.codePointAt(i);
            j++;
            i += Character.charCount(codeStore[j - 1]);
        }

        // 2. Reorder codepoints
        StringBuilder builder = new StringBuilder(len);
        // Index where the open RTL run began, or -1 when no run is open.
        int s = -1;
        for (i = 0; i < n; i++) {
            final int codePoint = codeStore[i];
            final byte type = (byte) Character.getDirectionality(codePoint);

            final boolean isStrongRTL = isRtlDirectionality(type);
            final boolean isNeutral = isNeutralDirectionality(type);

            // Neutrals only extend a run an RTL character already opened; a leading neutral is
            // copied as is. Example with RTL letters R1 and R2: "x R1 R2 y" becomes "x R2 R1 y",
            // and "R1 R2 ! x" becomes "! R2 R1 x".
            if (isStrongRTL || (s >= 0 && isNeutral)) {
                // Strong RTL or neutral char
                if (s < 0) {
                    s = i; // mark sequence start
                }
            } else {
                // Strong LTR char or other ones
                if (s >= 0) {
                    // Have RTL sequence to flip
                    for (j = i - 1; j >= s; j--) {
                        // The run covers s to i-1 and is written in reverse before the current
                        // character.
                        builder.appendCodePoint(codeStore[j]);
                    }
                    s = -1;
                }
                builder.appendCodePoint(codePoint);
            }
        }
        // A run still open at the end of the string is written out reversed.
        if (s >= 0) {
            for (i = n - 1; i >= s; i--) {
                builder.appendCodePoint(codeStore[i]);
            }
        }

        return builder.toString();
    }

    private static boolean isRtlDirectionality(int directionality) {
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Digits are not in this set, so, like an LTR letter, they close a run.
     */
    private static boolean isNeutralDirectionality(int directionality) {
        return directionality == Character.DIRECTIONALITY_OTHER_NEUTRALS
                || directionality == Character.DIRECTIONALITY_SEGMENT_SEPARATOR
                || directionality == Character.DIRECTIONALITY_WHITESPACE
                || directionality == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL
                || directionality == Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR;
    }

    private static boolean containsRtl(int cp) {
        return isRtlDirectionality(Character.getDirectionality(cp));
    }
}
