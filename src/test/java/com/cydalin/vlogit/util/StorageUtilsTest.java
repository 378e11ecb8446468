/*
 * Robolectric tests of the StorageUtils path helpers under the Vlogit folder of external storage.
 * They cover numbered project folders, web-file paths named by an MD5 of their source path, and
 * image, video and extension detection from a file name. @Config runs each test with a plain
 * Application rather than the app's own class.
 */
package com.cydalin.vlogit.util;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageUtilsTest {
    /**
     * The expected base path ends with a separator, so the tests append sub-paths such as
     * Project/project1 directly.
     */
    private final String root = Environment.getExternalStorageDirectory().getPath() + File.separator + "Vlogit" + File.separator;

    @Test
    public void projectFoldersAreNumberedFromTheFirstFreeOne() {
        String first = StorageUtils.createProjectDir();
        assertEquals(new File(root + "Project/project1").getAbsolutePath(), first);
        assertTrue(new File(root + "Project/.nomedia").exists());
        // project1 exists after the first call, so the next call skips it and returns project2.
        assertEquals(new File(root + "Project/project2").getAbsolutePath(), StorageUtils.createProjectDir());

        String inner = StorageUtils.createProjectDirIn(first);
        // Numbering starts again at 1 inside an existing folder, giving first/project1.
        assertEquals(first + File.separator + "project1", inner);
        assertTrue(new File(inner).isDirectory());
    }

    @Test
    public void webFilesAreNamedByTheMd5OfTheirPath() {
        String path = StorageUtils.buildWebFilePath("gif", "a/b.gif", ".gif");
        assertEquals(root + "Web/gif/" + AppUtils.md5Hex("a/b.gif") + ".gif", path);
        // The same input gives the same path, since the file name depends only on the MD5 of the
        // path.
        assertEquals(path, StorageUtils.buildWebFilePath("gif", "a/b.gif", ".gif"));
        assertTrue(new File(root + "Web/gif/.nomedia").exists());
        assertNull(StorageUtils.buildWebFilePath("gif", null, ".gif"));
    }

    @Test
    public void fileKindsAndExtensions() {
        assertTrue(StorageUtils.isImageFile("/x/A.JPG"));
        assertFalse(StorageUtils.isImageFile("/x/a.mp4"));
        assertTrue(StorageUtils.isVideoFile("/x/a.WebM"));
        assertFalse(StorageUtils.isVideoFile(null));
        // As asserted, clip.mp4.png and a name without any extension both give .mp4, so the result
        // is not just the text after the last dot, and a null name gives an empty string.
        assertEquals(".mp4", StorageUtils.getFileExtension("clip.mp4.png"));
        assertEquals(".png", StorageUtils.getFileExtension("/x/a.png"));
        assertEquals(".mp4", StorageUtils.getFileExtension("/x/unknown"));
        assertEquals("", StorageUtils.getFileExtension(null));
    }
}
