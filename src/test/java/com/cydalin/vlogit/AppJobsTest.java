package com.cydalin.vlogit;

import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import app.billing.BillingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application jobs: purchases at start, the crash log (inline playback of an exported project: ExportShareJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Before
    public void setUp() {
        PreferenceStore.setString("user_name", "Guest");
        PreferenceStore.setBoolean("agreement", false);
        NLEProjectManager.getInstance().clear();
        NLEClipManager.getInstance().InitClipManager();
        // Only the projects: the crash handler keeps the Log folder it found in onCreate.
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "Vlogit/Project"));
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
    }

    @Test
    public void purchasesAreLookedUpAtStartAndAnswerNone() {
        // WSApplication.onCreate started the connection; nothing else in this test touches billing before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager billing = BillingManager.getInstance();
        assertTrue(billing.isReady());
        assertNull(billing.getPurchases("inapp"));
        assertTrue(billing.getHistoryRecords().isEmpty());
        assertEquals("", PreferenceStore.getString(BillingManager.KEY_HISTORY_RECORDS, ""));
    }

    @Test
    public void aCrashWritesItsStackTraceToADatedFileInTheLogFolder() throws Exception {
        File logDir = new File(StorageUtils.getSubDirectory("Log").toString());
        FileUtils.deleteDirectory(logDir);
        assertTrue(logDir.mkdirs());
        // A real uncaught exception on a worker thread reaches the handler WSApplication.onCreate installed. It ends by
        // killing the process and exiting: the exit is refused here so that the test JVM lives on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit refused by the test");
            }
        });
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the log");
            }
        });
        try {
            crashing.start();
            crashing.join(10000);
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(crashing.isAlive());

        File[] logs = logDir.listFiles();
        assertNotNull(logs);
        File log = null;
        for (File file : logs) {
            if (file.getName().endsWith(".log")) {
                log = file;
            }
        }
        assertNotNull(log);
        assertTrue(log.getName(), log.getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.log"));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.startsWith("java.lang.IllegalStateException: crash for the log"));
        assertTrue(text.contains("AppJobsTest"));
        // The handler went on to the message (on the main thread) and the process kill.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(log.getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
