package com.cydalin.common.permissions;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    /**
     * Index of the weak reference that holds this very object, or -1; see
     * {@link WeakReferenceUtils#indexOf(List, Object)}.
     */
    public static <T> int indexOf(List<WeakReference<T>> references, T item) {
        return WeakReferenceUtils.indexOf(references, item);
    }
}
