/*
 * Data record that pairs a clip's original video path with its reversed video path inside one
 * project, and id is the stored row's key. ReverseMappingRepository saves these records and finds
 * them by project plus either path.
 */
package com.cydalin.business.reverse.mapping;

public class ReverseMapping {
    public Long id;

    /**
     * 工程文件的路径
     */
    public String projectPath;

    /**
     * 原始视频路径
     */
    public String originalPath;

    /**
     * 反转视频路径
     */
    public String reversePath;

    /**
     * Stores all four values as given, without checks.
     */
    public ReverseMapping(Long id, String projectPath, String originalPath, String reversePath) {
        this.id = id;
        this.projectPath = projectPath;
        this.originalPath = originalPath;
        this.reversePath = reversePath;
    }

    public Long getId() {
        return id;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getReversePath() {
        return reversePath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    /**
     * The no-argument constructor leaves every field null.
     */
    public ReverseMapping() {

    }
}
