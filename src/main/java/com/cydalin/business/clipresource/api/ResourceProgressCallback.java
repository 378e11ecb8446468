/*
 * Reports a numeric progress value for one clip resource.
 */
package com.cydalin.business.clipresource.api;

/**
 * 加载进度回调
 */
public interface ResourceProgressCallback {

    void onProgress(ClipResource resource, int value);

}
