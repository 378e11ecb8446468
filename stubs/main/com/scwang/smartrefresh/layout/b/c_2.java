/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * b.c_2 = SpinnerStyle, how a header or footer follows the spinner: Translate moves the view
 * in with the content, Scale stretches it over the pulled gap.
 */
package com.scwang.smartrefresh.layout.b;

public enum c_2 {
    Translate,
    Scale
}
