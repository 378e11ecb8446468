/*
 * Robolectric tests for the projects screen (ProjectActivity) that check its delete, settings,
 * store and update-offer actions. Each test clicks views, then inspects dialogs, started intents
 * and project folders on disk. setUp resets JobTestSupport and writes two preferences before any
 * activity is built. Tests that need projects save them with StorageUtils and NLEProject before
 * building the activity, so the list finds them on its first load. The update test serves files
 * from a temporary folder through StubServer and polls the main looper until the update dialog
 * appears.
 */
package com.cydalin.vlogit.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.view.dialog.UpdateDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.cydalin.vlogit.JobTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remaining projects-screen jobs through the real WSApplication: delete, settings, store, update offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * Gives each test a fresh root folder that the stub server serves from; it is deleted after
     * the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        JobTestSupport.reset();
        // The same two values are written before every test, so no test depends on what an earlier
        // one stored.
        PreferenceStore.setBoolean("agreement", false);
        PreferenceStore.setString("check_update_time", "");
    }

    @Test
    public void deletingAProjectAfterConfirmingRemovesItsFolder() {
        // One saved empty NLEProject means exactly one project on disk, so its card is child 0 of
        // the list.
        String dir = StorageUtils.createProjectDir();
        assertTrue(new NLEProject().save(dir));
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        // Runs the work posted during setup before the list is laid out and read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.splash_project_recycler);
        // Lays the list out at a phone-sized 1080 by 1920 so its rows exist as children before
        // they are clicked.
        JobTestSupport.layout(list, 1080, 1920);

        assertEquals(View.GONE, activity.findViewById(R.id.no_project).getVisibility());
        list.getChildAt(0).findViewById(R.id.project_delete_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        // The folder must survive while the confirm dialog is open, since deletion waits for OK.
        assertTrue(new File(dir).exists());
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(new File(dir).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_project).getVisibility());
        // The adapter still reports one item with no projects left, so the list keeps one row
        // besides the project cards.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void settingsAndStoreButtonsOpenTheirScreens() {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        activity.findViewById(R.id.splash_setting_image).performClick();
        // Each click is checked against the next started intent before the next click, so the
        // order of intents matches the order of clicks.
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.mall_image).performClick();
        assertEquals(MallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionOffersTheUpdateDialog() throws Exception {
        // Files go under an app folder in the served root, so they are reachable as
        // app/app.properties and app/vlogit.apk, the path checked against fileUrl below.
        File app = temp.newFolder("app");
        Files.write(new File(app, "app.properties").toPath(),
                "version_code=2\nversion_name=2.0\nchange_log.us=Fixes\n".getBytes("UTF-8"));
        Files.write(new File(app, "vlogit.apk").toPath(), "apk".getBytes("UTF-8"));
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
            // Focus is given by hand; the test expects the update check to begin once the window
            // has focus.
            activity.onWindowFocusChanged(true);
            // Polls for up to 20 seconds: it sleeps 20 ms and idles the main looper each turn so
            // that results posted back from the background request are delivered. It stops as soon
            // as the latest dialog is an UpdateDialog.
            long end = System.currentTimeMillis() + 20000;
            while (!(ShadowDialog.getLatestDialog() instanceof UpdateDialog) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof UpdateDialog);
            assertTrue(dialog.isShowing());
            TextView version = dialog.findViewById(R.id.version);
            // The version line ends with a space and the served version_name, 2.0.
            assertTrue(version.getText().toString().endsWith(" 2.0"));

            // OK opens the package the server offers.
            dialog.findViewById(R.id.dialog_butn_ok).performClick();
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(server.fileUrl("app/vlogit.apk"), view.getDataString());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    @Test
    public void deletingProjectsAfterAnInlinePlayRemovesEachRow() throws Exception {
        // Each of the three projects gets a Project.mp4 copied from the other/logo.mp4 asset, so
        // every card has a video to play.
        for (int i = 0; i < 3; i++) {
            String dir = StorageUtils.createProjectDir();
            assertTrue(new NLEProject().save(dir));
            JobTestSupport.asset("other/logo.mp4", new File(dir, "Project.mp4"));
        }
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.splash_project_recycler);
        JobTestSupport.layout(list, 1080, 1920);
        // Plays the last card inline, then waits 500 ms so that playback is under way before the
        // deletions start.
        View card = list.getChildAt(2);
        card.findViewById(R.id.project_play_image).performClick();
        JobTestSupport.idle(500);

        // The last row goes first, then the rows before it.
        for (int row = 2; row >= 0; row--) {
            // The list is laid out again on each pass because every deletion changes its rows.
            JobTestSupport.layout(list, 1080, 1920);
            list.getChildAt(row).findViewById(R.id.project_delete_image).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The count starts at three projects plus the extra row. Deleting row 2 leaves 3,
            // deleting row 1 leaves 2, and deleting row 0 leaves 1.
            assertEquals(row + 1, list.getAdapter().getItemCount());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_project).getVisibility());
    }
}
