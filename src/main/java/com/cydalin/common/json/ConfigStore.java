/*
 * Keeps one configuration object per file path. It loads the object from JSON text with Gson and
 * writes it back as JSON. getInstance caches each store under its path behind a soft reference, so
 * a collected store is simply re-read from the file on the next call. An empty or unparsable file
 * falls back to a fresh instance from the class's no-argument constructor. setConfig replaces the
 * object and saves at once.
 */
package com.cydalin.common.json;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;

import com.cydalin.common.file.FileUtils;
import com.cydalin.common.log.LogManager;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * 使用JSON存储配置的文件。将配置类转为JSON文本存储。
 *
 * @param <Config> 配置类的类类型。
 */
public class ConfigStore<Config> {
    /**
     * Keyed by the path string exactly as passed, so two spellings of one file get separate
     * stores; only touched under the class lock of getInstance.
     */
    private static ArrayMap<String, SoftReference<ConfigStore>> instances;
    private final File file;

    private volatile Config config;

    private ConfigStore(File file, Class<Config> configClass) {
        this.file = file;
        String json = FileUtils.readUtf8(this.file);
        if (json == null || json.isEmpty()) {
            LogManager.warn("AppConfig", "no config" + file);
            resetToDefault(configClass);
            return;
        }

        try {
            Gson converter = new Gson();
            this.config = converter.fromJson(json, configClass);
        } catch (Exception e) {
            e.printStackTrace();
            resetToDefault(configClass);
        }
    }

    public static synchronized <Config> ConfigStore<Config> getInstance(String configFile, Class<Config> configClass) {
        if (instances == null) instances = new ArrayMap<>();

        ConfigStore<Config> instance = null;
        SoftReference<ConfigStore> reference = instances.get(configFile);
        if (reference != null) {
            instance = reference.get();
            if (instance != null) return instance;
        }

        // configClass is used only when a store is built; a cached store keeps the class it was
        // first loaded with.
        instance = new ConfigStore<>(new File(configFile), configClass);
        reference = new SoftReference<>(instance);
        instances.put(configFile, reference);
        return instance;
    }

    public void save() {
        String json = null;
        try {
            Gson converter = new Gson();
            // If Gson throws, json stays null and that null is what reaches writeString.
            json = converter.toJson(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils.writeString(file, json);
    }

    private void resetToDefault(Class<Config> configClass) {
        try {
            // If the class has no usable no-argument constructor, the exception is printed and
            // config stays null, so getConfig can return null.
            this.config = configClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
        save();
    }
}
