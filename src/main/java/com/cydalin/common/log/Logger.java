package com.cydalin.common.log;

/**
 * A log output target registered in {@link LogManager}.
 */
public interface Logger {
    /**
     * flush the logs now
     */
    void flush();

    /**
     * tag and msg arrive unformatted; each implementation formats or drops them itself.
     */
    void warn(String tag, String msg);

    void info(String tag, String msg);

    void error(String tag, String msg);

    void verbose(String tag, String msg);

    void debug(String tag, String msg);
}
