/*
 * Static logging entry points with tag and message arguments, used by the encoder classes; every
 * body is empty, so nothing is recorded.
 */
package com.cydalin.fmglib.log;

// Log calls are no-ops.
public class FmgLog {
    public static void info(String msg) {
    }
    public static void info(String tag, String msg) {
    }
    public static void error(String tag, String msg) {
    }
    public static void debug(String tag, String msg) {
    }
    public static void warn(String tag, String msg) {  }
}
