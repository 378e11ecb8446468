/*
 * Checked exception, based on ExecutionException, that reports download failures with a message
 * and an optional cause. toString prints both parts and writes "null" when there is no cause.
 */
package app.download.api;

import java.util.concurrent.ExecutionException;

public class DownloadException extends ExecutionException {
    public DownloadException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public String toString() {
        return "DownloadException{" +
                "msg: " + getMessage() +
                ", cause: " + (getCause() == null ? "null" : getCause()) +
                "}";
    }

    public DownloadException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }
}
