/*
 * Callback pair for hearing start and stop events from a lifecycle.
 */
package com.cydalin.common.lifecycle;

public interface StateListener {
    void onStart();
    void onStop();
}
