package com.cydalin.business.clipresource.api;

/**
 * One preview of a resource detail. Stored as Gson JSON with the resource row.
 */
public class ResourcePreview {

    public String title;

    public String url;

    /**
     * The server's detail_type of the preview.
     */
    public int type;

    public ResourcePreview(String title, String url, int type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }
}
