package com.cydalin.business.clipresource.bean;

import com.cydalin.common.json.JsonEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Answer of {@code _url=/vlogit/vlogitList&type=featured}: resources of every type, each with the
 * label of its type.
 */
public class FeaturedList implements JsonEntity {

    public List<FeaturedInfo> list;

    public static class FeaturedInfo {
        /**
         * Label of the resource type ("style", "sticker" or "filter").
         */
        public String type;

        public ResourceInfo relate;
    }

    /**
     * Parses the server JSON into this instance and returns it. An empty body leaves the fields
     * unchanged.
     */
    public JsonEntity fromJson(String json) {
        final FeaturedList self = this;
        new GsonBuilder()
                .registerTypeAdapter(FeaturedList.class, new InstanceCreator<FeaturedList>() {
                    @Override
                    public FeaturedList createInstance(Type type) {
                        return self;
                    }
                })
                .create()
                .fromJson(json, FeaturedList.class);
        return this;
    }
}
