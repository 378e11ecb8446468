package com.cydalin.business.clipresource.bean;

import com.cydalin.common.json.JsonEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Answer of {@code _url=/vlogit/vlogitList&type=<label>}: the resources of one type.
 */
public class ResourceList implements JsonEntity {

    public List<ResourceInfo> list;

    /**
     * Parses the server JSON into this instance and returns it. An empty body leaves the fields
     * unchanged.
     */
    public JsonEntity fromJson(String json) {
        final ResourceList self = this;
        new GsonBuilder()
                .registerTypeAdapter(ResourceList.class, new InstanceCreator<ResourceList>() {
                    @Override
                    public ResourceList createInstance(Type type) {
                        return self;
                    }
                })
                .create()
                .fromJson(json, ResourceList.class);
        return this;
    }
}
