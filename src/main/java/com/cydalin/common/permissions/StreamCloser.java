package com.cydalin.common.permissions;

import com.cydalin.common.file.FileUtils;

import java.io.Closeable;

/**
 * Closes streams, responses and other Closeables without letting the close fail the caller.
 */
public class StreamCloser {

    /**
     * Null is ignored and an IOException from close is dropped; see
     * {@link FileUtils#closeSilently(Closeable)}.
     */
    public static void closeQuietly(Closeable closeable) {
        FileUtils.closeSilently(closeable);
    }
}
