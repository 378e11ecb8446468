package com.cydalin.business.clipresource.bean;

/**
 * One resource of a server list. Field names are the server's JSON keys.
 */
public class ResourceInfo {

    public String id;

    public String name;

    /**
     * Cover image URL.
     */
    public String picture;

    /**
     * URL of the zip pack.
     */
    public String download_url;

    /**
     * MD5 of the zip pack.
     */
    public String MD5;

    /**
     * Version of the pack; a higher value means an update is available.
     */
    public int update_version;

    /**
     * Play Store SKU of a paid resource.
     */
    public String item_id;

    /**
     * Permission code, see {@link com.cydalin.business.clipresource.api.PermissionState#fromState(int)}.
     */
    public int state;
}
