/*
 * Models one clip resource with a final type, id and unique key, plus mutable display, path,
 * permission, load and selection state. Identity rests on uniqueKey alone, because equals and
 * hashCode use it. compareTo orders by sortOrder instead, so sorting and hash lookups follow
 * different fields. addTags fills the tag list by splitting on '|', and joinTags writes it back
 * with the same separator. Static helpers classify integer load-state and flag values, and two
 * copy helpers move descriptive fields between instances without touching identity.
 */
package com.cydalin.business.clipresource.api;

import com.cydalin.business.clipresource.bean.ResourceProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class ClipResource implements Comparable<ClipResource> {


    //----------------------------public field---------------------//

    /**资源类型
     */
    public final ResourceType type;

    /**资源唯一ID
     */
    public final String resourceId;

    /**资源唯一Key
     */
    public final String uniqueKey;


    /*----------------------------private field----------------------*/

    /**标签列表
     */
    private  final List<String> tags;

    /**资源标签
     */
    private String label;

    /**资源名称
     */
    private String name;

    /**缩略图路径
     */
    private String thumbPath;

    /**资源链接
     */
    private  String remoteUrl;

    /**封面链接
     */
    private String coverPath;

    /**预览列表
     */
    private List<ResourcePreview> previews;

    /**缩略图链接
     */
    private String thumbnail;

    /**特效配置
     */
    private ResourceProfile profile;

    /**Hash
     */
    private String hash;

    /**权限
     */
    private PermissionState permission;

    /**来源
     */
    private String source;

    /**排序
     */
    private int sortOrder;

    /**资源加载状态：-10000 为默认值，0 - 100 为加载进度
     */
    private volatile int loadState = -10000;

    /**
     * Stays -1 until setFlags is called; with that default, isStaticFilter(getFlags()) is false.
     */
    private int flags = -1;

    @Deprecated
    private int legacyIndex;

    /**选择下标
     */
    private int startIndex = -1;

    /**选择下标
     */
    private int lastIndex = -1;

    //时长
    private int duration;

    //等级
    private int level = -1;

    /**
     * 源路径
     */
    private String sourcePath;

    /**
     * 目标路径
     */
    private String targetPath;


    //if resource is selected
    public boolean isSelected() {
        // Selection is derived, not stored: the default startIndex of -1 means unselected, and
        // setStartIndex(0) selects.
        return startIndex >= 0;
    }

    public boolean hasProfileItems() {
        // Each link is checked for null, and an empty items list also gives false.
        return profile != null && profile.items != null && profile.items.size() > 0;
    }


    /**
     * tag becomes uniqueKey, which equals and hashCode dereference, so it must be non-null; it is
     * not added to the tags list.
     */
    public ClipResource(String tag, String id, ResourceType type) {
        this.resourceId = id;
        this.type = type;
        this.uniqueKey = tag;
        this.tags = new ArrayList<>();
    }


    /**时长是否超过起始下标*/
    public boolean isAfterStart() {
        // Compares two unrelated ints directly; an unselected resource (startIndex -1) with
        // duration 0 gives true.
        return duration > startIndex;
    }

    /**
     * 合拼标签
     */
    public String joinTags() {
        // The separator goes only between items: tags [a, b] give "a|b", and an empty list gives
        // "".
        StringBuilder builder = new StringBuilder();
        int size = tags.size();
        for (int i = 0 ; i < size; i++) {
            String item = tags.get(i);
            if (i == 0) {
                builder.append(item);
            } else {
                builder.append("|").append(item);
            }
        }
        return builder.toString();
    }

    /**
     * The bar is escaped because split takes a regex. "a|b" adds a and b, "a||b" adds a, "" and b,
     * and a trailing "a|" adds only a. Duplicates are kept and null is ignored.
     */
    public void addTags(String tag) {
        if (tag == null) {
            return;
        }

        try {
            String[] list = tag.split("\\|");
            for (String key:list) {
                tags.add(key);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成key
     */
    public static String buildKey(ResourceType type, String uniqueKey) {
        // Example: FilterResource and "42" give "filter42". The constructor does not call this, so
        // uniqueKey contains a label only if the caller built it here.
        return type.label + uniqueKey;
    }

    @Override
    public int hashCode() {
        return uniqueKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so an instance of a subclass never equals a ClipResource.
        if ((null == obj) || (ClipResource.class != obj.getClass()))
            return false;

        ClipResource other = (ClipResource) obj;
        return  this.uniqueKey.equals(other.uniqueKey);
    }

    /**
     * 对资源进行排序
     */
    @Override
    public int compareTo(ClipResource other) {
        if (other == null) {
            return 1;
        }
        // Ascending by sortOrder, correct while the difference fits in an int. Different keys with
        // equal sortOrder compare as 0, so a sorted set keeps only one of them.
        return sortOrder - other.sortOrder;
    }

    /**
     * 判断是否是静态滤镜
     */
    public static boolean isStaticFilter(int flag) {
        return flag >= 100;
    }

    /**
     * 是否是特殊资源
     */
    public static boolean isSpecialResource(int loadState) {
        // The -10000 default is excluded explicitly: -101 is special, while -100 and -10000 are
        // not.
        return  loadState != -10000 && loadState < -100;
    }


    public static boolean isInRange(int loadState) {
        // 100 is excluded, so a state of 100 is not in range; 0 through 99 are.
        return 0 <= loadState && loadState < 100;
    }

    public static boolean isRemovedCode(int loadState) {
        return loadState == -2;
    }

    public static boolean isCancelCode(int loadState) {
        return loadState == -3;
    }

    public static boolean isErrorCode(int loadState) {
        // Any negative value other than -2 and -3 counts, including the retry code -4 and the
        // default -10000.
        return loadState != -2 && loadState != -3 && loadState < 0;
    }

    public static boolean isRetryCode(int loadState) {
        return loadState == -4;
    }

    /**
     * Copies name even when it is null, and shares the same previews list. It leaves thumbPath,
     * tags, profile, flags, loadState, sortOrder, the indices and the final identity fields as
     * they were.
     */
    public static void copyAllFields(ClipResource src, ClipResource dest) {
        dest.setName(src.name);

        dest.setSourcePath(src.sourcePath);
        dest.setTargetPath(src.targetPath);
        dest.setDuration(src.duration);
        dest.setLabel(src.label);
        dest.setRemoteUrl(src.remoteUrl);
        dest.setCoverPath(src.coverPath);
        dest.setPreviews(src.previews);
        dest.setHash(src.hash);
        dest.setPermission(src.getPermission());
    }

    /**
     * Unlike copyAllFields, this keeps dest's name when src's is null or empty, and it also copies
     * thumbPath.
     */
    public static void copyBasicFields(ClipResource src, ClipResource dest) {

        if (src.getName() != null && !src.getName().isEmpty()) {
            dest.setName(src.getName());
        }

        dest.setDuration(src.duration);
        dest.setLabel(src.label);
        dest.setRemoteUrl(src.remoteUrl);
        dest.setCoverPath(src.coverPath);
        dest.setPreviews(src.previews);
        dest.setHash(src.hash);
        dest.setPermission(src.getPermission());

        dest.setThumbPath(src.thumbPath);

        dest.setSourcePath(src.sourcePath);
        dest.setTargetPath(src.targetPath);
        dest.setPreviews(src.previews);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * A null permission reports UnknownPermission's code rather than failing.
     */
    public int getPermissionValue() {
        if (permission == null) {
            return PermissionState.UnknownPermission.code;
        }
        return permission.code;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setProfile(ResourceProfile profile) {
        this.profile = profile;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public void setLegacyIndex(int legacyIndex) {
        this.legacyIndex = legacyIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPermission(PermissionState permission) {
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public List<ResourcePreview> getPreviews() {
        return previews;
    }

    public void setPreviews(List<ResourcePreview> previews) {
        this.previews = previews;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ResourceProfile getProfile() {
        return profile;
    }

    public String getHash() {
        return hash;
    }

    public PermissionState getPermission() {
        return permission;
    }

    public String getSource() {
        return source;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * loadState is volatile, so a value set on one thread is seen by readers on others.
     */
    public int getLoadState() {
        return loadState;
    }

    public int getFlags() {
        return flags;
    }

    @Deprecated
    public int getLegacyIndex() {
        return legacyIndex;
    }

    public int getDuration() {
        return duration;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public int getLevel() {
        return level;
    }

}
