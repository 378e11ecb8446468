package com.cydalin.business.clipresource.api;

import java.util.List;

/**
 * 资源加载回调
 */
public interface ResourceLoadCallback {

    /**
     * 资源加载回调方法
     */
    void onLoaded(List<ClipResource> list, ResourceType type);

}
