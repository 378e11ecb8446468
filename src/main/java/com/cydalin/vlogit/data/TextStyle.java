/*
 * Describes one text style option: a name, label, subtitle, file path, kind, size, italic and
 * enabled flags, an Android Typeface and a ClipResource. It only stores values: setting the path
 * or resource does not load a Typeface, so callers must set the typeface separately.
 */
package com.cydalin.vlogit.data;

import android.graphics.Typeface;

import com.cydalin.business.clipresource.api.ClipResource;

public class TextStyle {
    /**
     * New styles start with kind 2, size 0, not italic, not enabled and an empty subtitle, while
     * label, name, path, typeface and resource start null.
     */
    private int kind = 2;
    private int size = 0;
    private boolean italic = false;
    private boolean enabled = false;
    private String label;
    private String name;
    private String path;
    private String subtitle = "";
    private Typeface typeface;
    private ClipResource resource;

    public void setResource(ClipResource resource) {
        this.resource = resource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return this.size;
    }

    public String getPath() {
        return this.path;
    }

    public int getKind() {
        return this.kind;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public ClipResource getResource() {
        return this.resource;
    }


    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSource(String source) {
    }
}
