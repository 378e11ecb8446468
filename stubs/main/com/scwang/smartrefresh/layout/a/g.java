/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by any registry),
 * under the short name that the app and the project's own com/scwang files use:
 * a.g = RefreshHeader, the view pulled down above the content.
 */
package com.scwang.smartrefresh.layout.a;

public interface g extends h {
}
