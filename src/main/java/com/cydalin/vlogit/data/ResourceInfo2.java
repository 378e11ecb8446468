/*
 * Holds a resource's id, name and URL as plain strings, all null until set, with no behaviour
 * beyond getters and setters.
 */
package com.cydalin.vlogit.data;

public class ResourceInfo2 {
    private String id;
    private String name;
    private String url;

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setId(String id) {
        this.id = id;
    }
}
