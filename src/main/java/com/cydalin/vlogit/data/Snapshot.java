/*
 * Marker interface with no methods, implemented by ClipSnapshot and ColorSnapshot.
 */
package com.cydalin.vlogit.data;

public interface Snapshot {
}
