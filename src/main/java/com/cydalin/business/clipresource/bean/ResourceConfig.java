package com.cydalin.business.clipresource.bean;

/**
 * Local bookkeeping of the resource list versions (remote_resource_cfg.json). A VersionInfo whose
 * baseInfoVersion is below 0 has never been synced.
 */
public class ResourceConfig {

    /**
     * App version code the stored resources were synced with.
     */
    public int mapping_app_ver;

    public VersionInfo featured = new VersionInfo();

    public VersionInfo style = new VersionInfo();

    public VersionInfo filter = new VersionInfo();

    public VersionInfo sticker = new VersionInfo();

    public ResourceConfig() {
    }

    public static class VersionInfo {
        /**
         * Version of the list stored locally; -1 until the list is first synced.
         */
        public int baseInfoVersion = -1;

        /**
         * Latest version the server reported.
         */
        public int lastVersion;

        public String name;

        public VersionInfo() {
        }
    }
}
