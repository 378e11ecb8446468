/*
 * Shared base for timeline clips, holding a file path, list index, numeric type, tag and title
 * with plain getters and setters. New clips start with a null path, index -1, type 0 and an empty
 * tag, and subclasses read and write these protected fields directly.
 */
package com.cydalin.vlogit.data;

public abstract class BaseClip {
    protected String path = null;
    protected int index = -1;
    protected int type = 0;
    protected String tag = "";
    protected String title;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public int getIndex() {
        return this.index;
    }

    public int getType() {
        return this.type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTag() {
        return this.tag;
    }

    public void setType(int type) {
        this.type = type;
    }
}
