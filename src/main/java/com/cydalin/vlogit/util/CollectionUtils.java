/*
 * Null-safe emptiness check for any Collection.
 */
package com.cydalin.vlogit.util;

import java.util.Collection;

/**
 * Collection utilities
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }
}
