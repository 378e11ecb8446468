package com.cydalin.business.clipresource.bean;

import com.cydalin.common.json.JsonEntity;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Answer of {@code _url=/vlogit/vlogitResource&type=<label>&id=<id>}. Field names are the
 * server's JSON keys.
 */
public class ResourceDetail implements JsonEntity {

    public String name;

    public String picture;

    public String download_url;

    public String MD5;

    public int update_version;

    public String item_id;

    /**
     * Permission code, see {@link com.cydalin.business.clipresource.api.PermissionState#fromState(int)}.
     */
    public int state;

    /**
     * Short description.
     */
    public String descript;

    /**
     * Long description.
     */
    public String detail_descript;

    /**
     * Preview images.
     */
    public List<Preview> list;

    public static class Preview {
        public String title;

        public String detail_url;

        public int detail_type;
    }

    /**
     * Parses the server JSON into this instance and returns it. An empty body leaves the fields
     * unchanged.
     */
    public JsonEntity fromJson(String json) {
        final ResourceDetail self = this;
        new GsonBuilder()
                .registerTypeAdapter(ResourceDetail.class, new InstanceCreator<ResourceDetail>() {
                    @Override
                    public ResourceDetail createInstance(Type type) {
                        return self;
                    }
                })
                .create()
                .fromJson(json, ResourceDetail.class);
        return this;
    }
}
