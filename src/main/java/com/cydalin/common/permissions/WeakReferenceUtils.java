package com.cydalin.common.permissions;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Helpers for lists of weak references.
 */
public class WeakReferenceUtils {

    /**
     * Index of the reference that holds this very object (identity, not equals), or -1 when none
     * does. Cleared references never match.
     */
    public static <T> int indexOf(List<WeakReference<T>> references, T item) {
        for (int i = 0; i < references.size(); i++) {
            if (references.get(i).get() == item) {
                return i;
            }
        }
        return -1;
    }
}
