/*
 * Maps each resource kind to an int code and a string label. The label also prefixes keys made by
 * ClipResource.buildKey.
 */
package com.cydalin.business.clipresource.api;

public enum ResourceType {


    /**字幕资源类型
     */
    TextResource(1,"style"),

    /**贴纸资源类型
     */
    StickerResource(2, "sticker"),

    /**滤镜资源类型
     */
    FilterResource(3, "filter"),

    /**特殊，未知资源 */
    UnknownResource(10, "unknown");

    ResourceType(int value, String desc) {
        code = value;
        label = desc;
    }

    public final int code;

    public final String label;


    /**
     * Code 10 (UnknownResource) is not mapped, so it returns null like any other unmatched code.
     */
    public static ResourceType fromCode(int value) {
        switch (value) {
            case 1:
                return TextResource;
            case 2:
                return StickerResource;
            case 3:
                return FilterResource;
        }
        return null;
    }

    /**
     * A null or unmatched label returns null; "unknown" resolves to UnknownResource.
     */
    public static ResourceType fromLabel(String label) {
        for (ResourceType type: values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }

}
