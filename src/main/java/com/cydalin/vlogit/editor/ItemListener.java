/*
 * Callback pair through which presenters receive row taps and long presses by adapter position.
 */
package com.cydalin.vlogit.editor;

import android.view.View;

public interface ItemListener {

    void onItemLongClick(View view, int position);

    void onItemClick(View view, int position);
}
