/*
 * Tests ConfigStore, which hands out one cached store per file path and class and keeps a
 * configuration object that it loads from JSON and saves back to it. The first test saves through
 * one store, then copies the saved text to a new path. Reading through a second store on that path
 * must parse the file, so it cannot reuse the first store's in-memory object. The second test
 * checks that a missing file and an unparsable one both yield a Settings carrying its field
 * initializers.
 */
package com.cydalin.common.json;

import android.app.Application;

import com.cydalin.common.file.FileUtils;
import com.cydalin.common.log.LogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigStoreTest {
    public static class Settings {
        /**
         * These initial values, 3 and "default", are what the fallback test expects whenever
         * nothing valid is read.
         */
        int count = 3;
        String name = "default";
    }

    private File dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LogManager.init(app);
        dir = app.getFilesDir();
    }

    @Test
    public void setConfigWritesTheFileThatALaterStoreReads() {
        File file = new File(dir, "saved.json");
        ConfigStore<Settings> store = ConfigStore.getInstance(file.getPath(), Settings.class);
        // The same path and class return the identical instance.
        assertSame(store, ConfigStore.getInstance(file.getPath(), Settings.class));
        Settings settings = new Settings();
        settings.count = 9;
        settings.name = "mine";
        store.setConfig(settings);

        // A new path makes getInstance build a fresh store, whose getConfig has only the copied
        // file to read from.
        File copy = new File(dir, "copy.json");
        FileUtils.writeString(copy, FileUtils.readUtf8(file));
        Settings read = ConfigStore.getInstance(copy.getPath(), Settings.class).getConfig();
        assertEquals(9, read.count);
        assertEquals("mine", read.name);
    }

    @Test
    public void missingOrBrokenFilesGiveTheDefaults() {
        Settings missing = ConfigStore.getInstance(new File(dir, "none.json").getPath(), Settings.class).getConfig();
        assertEquals(3, missing.count);

        File broken = new File(dir, "broken.json");
        // Truncated JSON, so parsing fails and the store must fall back to a new Settings rather
        // than throw.
        FileUtils.writeString(broken, "{count: [");
        Settings fallback = ConfigStore.getInstance(broken.getPath(), Settings.class).getConfig();
        assertEquals(3, fallback.count);
        assertEquals("default", fallback.name);
    }
}
