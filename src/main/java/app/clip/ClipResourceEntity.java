/*
 * Plain record for one stored clip resource, filled either by the 21-argument constructor or field
 * by field through its setters. ClipResourceRepository copies a ClipResource into it by position
 * and reads it back the same way, so several fields hold values unrelated to their names. Previews
 * and the profile arrive already serialized as JSON strings.
 */
package app.clip;

public class ClipResourceEntity {
    /**
     * Holds the resource's uniqueKey; deleteByKeys matches rows on this value.
     */
    public String id;

    /**
     * Holds the resource's resourceId.
     */
    public String key;

    /**
     * Holds the numeric code of the resource's ResourceType; queryResources filters on it.
     */
    public int type;

    /**
     * Holds the resource's name, not a file path.
     */
    public String localPath;

    /**
     * Holds the resource's thumb path.
     */
    public String thumbnailUrl;

    /**
     * Holds the resource's source path.
     */
    public String md5;

    /**
     * Holds the resource's target path.
     */
    public String url;

    /**
     * Holds the resource's start index.
     */
    public int width;

    public int duration;

    /**
     * Holds the resource's level.
     */
    public int size;

    /**
     * Holds the resource's label.
     */
    public String tag;

    /**
     * Holds the resource's remote URL.
     */
    public String title;

    public String cover;

    /**
     * Holds the permission code that PermissionState.fromCode turns back into a state.
     */
    public int category;

    /**
     * Holds the resource's hash.
     */
    public String description;

    /**
     * Gson JSON of the preview list, or null when the resource had no previews.
     */
    public String previewJson;

    /**
     * Gson JSON of the ResourceProfile, or null when the resource had none.
     */
    public String profileJson;

    /**
     * Holds the resource's legacy index.
     */
    public int sortOrder;

    /**
     * Holds the single string produced by the resource's joinTags.
     */
    public String label;

    /**
     * Holds the resource's sort order.
     */
    public int status;

    /**
     * Holds the resource's flags.
     */
    public int version;


    /**
     * Parameters are assigned in the order declared, so callers must pass values in exactly this
     * order; toEntity depends on it.
     */
    public ClipResourceEntity(String id, String key, int type, String localPath,
                              String thumbnailUrl, String md5, String url, int width, int duration,
                              int size, String tag, String title, String cover, int category,
                              String description, String previewJson, String profileJson,
                              int sortOrder, String label, int status, int version) {
        this.id = id;
        this.key = key;
        this.type = type;
        this.localPath = localPath;
        this.thumbnailUrl = thumbnailUrl;
        this.md5 = md5;
        this.url = url;
        this.width = width;
        this.duration = duration;
        this.size = size;
        this.tag = tag;
        this.title = title;
        this.cover = cover;
        this.category = category;
        this.description = description;
        this.previewJson = previewJson;
        this.profileJson = profileJson;
        this.sortOrder = sortOrder;
        this.label = label;
        this.status = status;
        this.version = version;
    }

    /**
     * Leaves every field at its Java default, null for strings and 0 for ints.
     */
    public ClipResourceEntity() {
    }


    public String getMd5() {
        return this.md5;
    }


    public String getUrl() {
        return this.url;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }


    public void setKey(String key) {
        this.key = key;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setCover(String cover) {
        this.cover = cover;
    }


    public String getId() {
        return this.id;
    }


    public String getCover() {
        return this.cover;
    }


    public String getLocalPath() {
        return this.localPath;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public int getCategory() {
        return this.category;
    }


    public String getPreviewJson() {
        return this.previewJson;
    }


    public String getProfileJson() {
        return this.profileJson;
    }


    public String getTitle() {
        return this.title;
    }


    public int getDuration() {
        return this.duration;
    }


    public String getLabel() {
        return this.label;
    }


    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }


    public int getType() {
        return this.type;
    }


    public int getSortOrder() {
        return this.sortOrder;
    }


    public int getWidth() {
        return this.width;
    }


    public void setMd5(String md5) {
        this.md5 = md5;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setStatus(int status) {
        this.status = status;
    }


    public void setCategory(int category) {
        this.category = category;
    }


    public String getTag() {
        return this.tag;
    }


    public String getKey() {
        return this.key;
    }


    public String getDescription() {
        return this.description;
    }


    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }


    public void setPreviewJson(String previewJson) {
        this.previewJson = previewJson;
    }


    public void setProfileJson(String profileJson) {
        this.profileJson = profileJson;
    }


    public int getStatus() {
        return this.status;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }


    public void setSize(int size) {
        this.size = size;
    }


    public void setVersion(int version) {
        this.version = version;
    }


    public int getSize() {
        return this.size;
    }


    public int getVersion() {
        return this.version;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public void setType(int type) {
        this.type = type;
    }


    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }


    public void setWidth(int width) {
        this.width = width;
    }
}
