package com.cydalin.common.permissions;

/**
 * 回调结果，可能是成功返回的值，或者是出错。
 *
 * @param <T> the type of the value
 */
public interface ResultCallback<T> {
    /**
     * On success.
     *
     * @param value the value
     */
    void onSuccess(T value);

    /**
     * On error.
     *
     * @param e the error
     */
    void onError(Exception e);
}
