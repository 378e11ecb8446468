package com.cydalin.vlogit;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.activity.ProjectActivity;
import com.cydalin.vlogit.adapter.ProjectAdapter;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import app.billing.BillingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4's application jobs: purchases at start, inline playback of an exported project, the crash log.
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
    public void anExportedProjectPlaysInlineAndATapStopsIt() throws Exception {
        String dir = StorageUtils.createProjectDir();
        assertTrue(new NLEProject().save(dir));
        Files.write(new File(dir, "Project.mp4").toPath(), new byte[]{0});
        final ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(3000, 10);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return video;
            }
        });

        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.splash_project_recycler);
        JobTestSupport.layout(list, 1080, 1920);
        View card = list.getChildAt(0);
        VSPlayerView player = card.findViewById(R.id.project_video);
        View editLayout = card.findViewById(R.id.edit_layout);

        card.findViewById(R.id.project_play_image).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(((ProjectAdapter) list.getAdapter()).isAnyPlaying());
        // Host stop: Robolectric draws no hardware layer, so the TextureView never hands over its surface itself.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 607);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);

        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, editLayout.getVisibility());

        player.performClick();
        assertTrue(player.isPaused());
        assertFalse(((ProjectAdapter) list.getAdapter()).isAnyPlaying());
        assertEquals(View.VISIBLE, editLayout.getVisibility());
        assertEquals(View.INVISIBLE, player.getVisibility());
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
