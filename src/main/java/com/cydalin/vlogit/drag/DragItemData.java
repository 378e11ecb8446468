/*
 * Receives View visibility constants for the dragged item's data from DragCallback.
 */
package com.cydalin.vlogit.drag;

public interface DragItemData {
    void setVisibility(int visible);

}
