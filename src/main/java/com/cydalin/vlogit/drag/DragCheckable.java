/*
 * Lets an adapter item refuse swaps; items lacking it count as draggable.
 */
package com.cydalin.vlogit.drag;

public interface DragCheckable {
    boolean canDrag();
}
