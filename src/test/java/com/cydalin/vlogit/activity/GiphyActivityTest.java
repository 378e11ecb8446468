/*
 * Checks, under Robolectric, that a pull-down on the sticker screen clears its list and reloads it
 * from a stub HTTP server that serves a temporary folder. Setup writes one GIF into the served
 * "gifs" folder and starts the server. The test waits for that single row, swaps the served file,
 * and drags the swipe layout down with synthetic touches. It then polls until the only row is the
 * new file's server URL. Every wait sleeps and idles the main looper, because pages arrive from
 * worker threads and their results are posted back to the main thread.
 */
package com.cydalin.vlogit.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiphyActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubServer server;
    private File gifs;

    @Before
    public void setUp() throws Exception {
        // The server serves the temporary root, so this folder is reachable under the "gifs/" path
        // that the last assertion builds with fileUrl.
        gifs = temp.newFolder("gifs");
        Files.write(new File(gifs, "cat.gif").toPath(), "GIF89a-cat".getBytes("UTF-8"));
        server = JobTestSupport.startServer(temp.getRoot());
    }

    @After
    public void tearDown() {
        JobTestSupport.stopServer(server);
    }

    /**
     * Runs the main looper until the list shows count items (the pages arrive from worker threads).
     */
    private static void waitForItems(RecyclerView list, int count) throws InterruptedException {
        // The wait gives up after 20 s and lets the assertion report the count it found, rather
        // than hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling runs the callbacks the worker threads posted, which is what actually updates
            // the adapter.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /**
     * This is true only when exactly one row remains and it is dog.gif. A list still holding cat
     * alone, or holding both files, keeps the wait going.
     */
    private static boolean isDog(RecyclerView list) {
        return list.getAdapter().getItemCount() == 1
                && ((MediaClip) ((AlbumMediaAdapter) list.getAdapter()).getItem(0)).getPath().endsWith("dog.gif");
    }

    /**
     * One synthetic event is sent at the view's horizontal centre and height y. The main looper is
     * then idled so the layout's posted work runs before the next event.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownReloadsTheStickersFromTheServer() throws Exception {
        GiphyActivity activity = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitForItems(list, 1);

        // The server now offers only dog: a page asked from offset 1 would bring nothing.
        Files.delete(new File(gifs, "cat.gif").toPath());
        Files.write(new File(gifs, "dog.gif").toPath(), "GIF89a-dog".getBytes("UTF-8"));
        View layout = activity.findViewById(R.id.swipe);
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // Twenty moves of 30 px take the finger from y=40 to y=610, a drag of 600 px from the 10
        // px press. The test relies on that distance to trigger the refresh.
        for (int y = 40; y <= 610; y += 30) {
            touch(layout, MotionEvent.ACTION_MOVE, y);
        }
        touch(layout, MotionEvent.ACTION_UP, 610);

        // The refresh listener empties the list and asks for the first page again.
        long end = System.currentTimeMillis() + 20000;
        // The row count is 1 both before and after the reload, so the poll checks which file the
        // row holds, not the count.
        while (!isDog(list) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Rows hold the server URL of the file, not a local path.
        assertEquals(server.fileUrl("gifs/dog.gif"), ((MediaClip) ((AlbumMediaAdapter) list.getAdapter()).getItem(0)).getPath());
    }
}
