package com.cydalin.business.clipresource.bean;

import com.cydalin.common.json.JsonEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Answer of {@code _url=/vlogit/vlogitVersion}: the current version of each resource list
 * ("featured", "style", "sticker", "filter").
 */
public class AllResourceVersionInfo implements JsonEntity {

    public List<ResourceVersion> allResourceVersions;

    /**
     * Parses the server JSON into this instance and returns it. An empty body leaves the fields
     * unchanged.
     */
    public JsonEntity fromJson(String json) {
        final AllResourceVersionInfo self = this;
        new GsonBuilder()
                .registerTypeAdapter(AllResourceVersionInfo.class, new InstanceCreator<AllResourceVersionInfo>() {
                    @Override
                    public AllResourceVersionInfo createInstance(Type type) {
                        return self;
                    }
                })
                .create()
                .fromJson(json, AllResourceVersionInfo.class);
        return this;
    }
}
