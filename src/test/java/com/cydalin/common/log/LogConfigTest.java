/*
 * Tests how LogConfig loads the logger.cfg properties file in the app's files directory, what it
 * writes back, and how LogManager filters and formats calls by level. setUp clears LogManager's
 * static config and listener list, which otherwise carry over from one test to the next. Each test
 * then calls LogManager.init and usually load(). The write and read helpers use
 * java.util.Properties, so a test can seed the file before load and inspect what load saved.
 */
package com.cydalin.common.log;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogConfigTest {
    private Application app;
    private File cfgFile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cfgFile = new File(app.getFilesDir(), "logger.cfg");
        // Without this reset, init could reuse a config, and loggers, registered by an earlier
        // test.
        LogManager.config = null;
        LogManager.listeners.clear();
    }

    /**
     * Arguments alternate key and value; an odd count makes the last keyValues[i + 1] read throw
     * ArrayIndexOutOfBoundsException.
     */
    private Properties write(String... keyValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
        try (FileOutputStream out = new FileOutputStream(cfgFile)) {
            props.store(out, "");
        }
        return props;
    }

    private Properties read() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(cfgFile)) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void firstLoadWritesDefaultsAndLogsInternally() throws Exception {
        // No logger.cfg has been written in this test, so load starts from its defaults and saves
        // them as the file read back below.
        LogConfig config = LogManager.init(app);
        config.load();

        Properties saved = read();
        assertEquals("system", saved.getProperty("log_output_type"));
        assertEquals("1", saved.getProperty("log_level_type"));
        assertEquals(String.valueOf(FileLogger.DEFAULT_LOG_FILE_SIZE), saved.getProperty("log_file_size"));
        assertEquals("true", saved.getProperty("log_saved_in_internal_storage"));
        // With log_saved_in_internal_storage true, the log directory is "log" under the files
        // directory, and load also creates it.
        assertEquals(new File(app.getFilesDir(), "log").getAbsolutePath(), config.getLogDir());
        assertTrue(new File(config.getLogDir()).isDirectory());
        // The "system" output type is what registers the AndroidLogger singleton with LogManager.
        assertTrue(LogManager.isRegistered(AndroidLogger.getInstance()));
    }

    @Test
    public void badNumbersFallBackAndAreWrittenBack() throws Exception {
        // "x" and "big" are not numbers, while the file count 7 and the comma-separated tag list
        // are valid.
        write("log_output_type", "system", "log_level_type", "x", "log_file_size", "big",
                "log_file_number", "7", "log_tag_type", "Net,Db", "log_saved_in_internal_storage", "true");
        LogConfig config = LogManager.init(app);
        config.load();

        // The level falls back to 1 and the size to FileLogger's default; the valid count 7 is
        // kept, and "Net,Db" splits into two tags.
        assertEquals(1, config.level);
        assertEquals(FileLogger.DEFAULT_LOG_FILE_SIZE, config.getMaxFileSize());
        assertEquals(7, config.getMaxFileCount());
        assertEquals(2, config.tags.size());
        // load writes the corrected values back, so the bad strings no longer appear in the file.
        Properties saved = read();
        assertEquals("1", saved.getProperty("log_level_type"));
        assertEquals(String.valueOf(FileLogger.DEFAULT_LOG_FILE_SIZE), saved.getProperty("log_file_size"));
    }

    @Test
    public void externalStorageOnlyWithWritePermission() throws Exception {
        // Asking for external storage is not enough on its own: without the write permission, load
        // keeps the internal directory.
        write("log_output_type", "system", "log_level_type", "1", "log_saved_in_internal_storage", "false");
        LogConfig config = LogManager.init(app);
        config.load();
        assertEquals(new File(app.getFilesDir(), "log").getAbsolutePath(), config.getLogDir());

        // After granting WRITE_EXTERNAL_STORAGE, a second load on the same config switches to
        // external storage/package name/log.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        config.load();
        assertEquals(Environment.getExternalStorageDirectory() + File.separator + app.getPackageName()
                + File.separator + "log", config.getLogDir());
    }

    @Test
    public void callsBelowTheLevelAreDropped() {
        LogConfig config = LogManager.init(app);
        final List<String> seen = new ArrayList<>();
        config.addLogger(new Logger() {
            public void flush() { }
            public void warn(String tag, String msg) { seen.add("W"); }
            public void info(String tag, String msg) { seen.add("I"); }
            public void error(String tag, String msg) { seen.add("E"); }
            public void verbose(String tag, String msg) { seen.add("V"); }
            public void debug(String tag, String msg) { seen.add("D"); }
        });
        // The format check below shows that level 3 produces "W". Verbose, debug and info are
        // dropped, and only warn and error reach the logger, in call order.
        config.setLevel(3);
        LogManager.verbose("t", "m");
        LogManager.debug("t", "m");
        LogManager.info("t", "m");
        LogManager.warn("t", "m");
        LogManager.error("t", "m");
        assertEquals(List.of("W", "E"), seen);

        // Only the tail is checked, so the time stamp or other prefix before ": W/" is left free;
        // lines end in CRLF.
        assertTrue(config.format(3, "Net", "timeout").endsWith(": W/Net: timeout\r\n"));
        // Level 5 gives null, so such a level produces no line at all.
        assertNull(config.format(5, "Net", "timeout"));
    }
}
