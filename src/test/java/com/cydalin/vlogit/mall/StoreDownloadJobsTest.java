/*
 * Drives one free sticker download end to end through the store screen: it seeds a pack folder,
 * starts a local server on it, opens the store on its sticker tab and taps the row's progress
 * button. A callback registered with the resource manager records each state it reports. A
 * real-time poll waits for the unzip on disk, then a looper-driven wait checks the row's bar.
 * Last, the editor's sticker groups are loaded to see the pack offered, and the finally block
 * cancels toasts and stops the server whatever the outcome.
 */
package com.cydalin.vlogit.mall;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceProgressCallback;
import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.effect.group.EffectGroup;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.clip.resmgr.ClipResourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A free download from the store (alone in its JVM, see StoreJobsTest): progress, MD5 check, unzip, installed,
 * then offered by the editor's sticker panel source.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StoreDownloadJobsTest {

    /**
     * Holds the server's files; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled by the recorder in report order; the test reads only its first and last entries.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Registered only after the list has loaded, so the states it records come from the tapped
     * download.
     */
    private final ResourceProgressCallback recorder = new ResourceProgressCallback() {
        @Override
        public void onProgress(ClipResource resource, int state) {
            progress.add(state);
        }
    };

    @Test
    public void freeResourceDownloadsInstallsAndIsOfferedToTheEditor() throws Exception {
        PreferenceStore.setString("user_name", "Guest");
        File mall = new File(Environment.getExternalStorageDirectory(), "Vlogit/Mall");
        // Removes any pack left in the external Mall folder by an earlier run, so the unzip check
        // below can only be met by this download.
        FileUtils.deleteDirectory(mall);
        File root = temp.newFolder("server");
        // One pack with an sku and no state line, so the sticker tab shows it as its single row,
        // Cats.
        StoreJobsTest.resource(root, "sticker/cats", "name=Cats\nsku=sticker_cats\n", "res");
        StubServer server = JobTestSupport.startServer(root);
        try {
            MallActivity store = StoreJobsTest.openStore();
            RecyclerView stickers = StoreJobsTest.list(StoreJobsTest.tab(store, 1));
            // The click below finds the row by its shown name, so the row must be bound first.
            StoreJobsTest.waitFor(store, () -> StoreJobsTest.names(stickers).size() == 1);
            ClipResourceManager.getInstance().addStateListener(recorder);

            // The progress button itself starts the download.
            StoreJobsTest.row(stickers, "Cats").findViewById(R.id.pb_mall_dl_progress).performClick();
            File installed = new File(mall, "sticker/cats");
            // The pack counts as installed once its config.json is on disk and no .zip file is
            // left directly in the Mall folder.
            Callable<Boolean> unzipped = () -> new File(installed, "config.json").isFile()
                    && mall.list((dir, name) -> name.endsWith(".zip")).length == 0;
            // Installed before the main thread runs, as in a fast download: the row gets its progress 0, 100 and 100 in
            // one bind and shows the newest.
            long end = System.currentTimeMillis() + 15000;
            // Polls in real time without running the main looper, for at most about 15 s; the loop
            // ends either way and the next wait does the asserting.
            while (!unzipped.call() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Now runs the looper so the queued progress reports reach the row; the bar must read
            // 100 and the pack must still be unzipped.
            StoreJobsTest.waitFor(store, () -> unzipped.call() && ((ProgressBar) StoreJobsTest
                    .row(stickers, "Cats").findViewById(R.id.pb_mall_dl_progress)).getProgress() == 100);
            // The first report is 0 and the last is 100, bracketing the whole download.
            assertEquals(0, (int) progress.get(0));
            assertEquals(100, (int) progress.get(progress.size() - 1));
            assertTrue(new File(installed, "one.dat").isFile());
            // Once installed, the button draws the downloaded label instead of the free one.
            assertEquals(store.getString(R.string.mall_detail_downloaded), StoreJobsTest.actionText(stickers, "Cats"));

            // The installed pack's group comes last, after the built-in groups.
            List<EffectGroup> groups = StoreJobsTest.loadGroups(true);
            EffectGroup cats = groups.get(groups.size() - 1);
            assertEquals("Cats", cats.getName());
            TextStyle item = cats.getItems().get(0);
            // The item's subtitle carries the installed data file's path, and its path names a
            // file that exists on disk.
            assertEquals(new File(installed, "one.dat").getPath(), item.getSubtitle());
            assertTrue(new File(item.getPath()).isFile());
        } finally {
            // Runs even after a failed assertion, so no toast or server outlives the test.
            FloatingToast.cancelAll();
            JobTestSupport.stopServer(server);
        }
    }
}
