/*
 * Generic marker interface bound to a StateListener type, declaring no methods.
 */
package com.cydalin.common.lifecycle;

public interface LifecycleHolder<T extends StateListener> {}
