/*
 * Exercises the cover maker end to end under Robolectric, reached the way the share screen reaches
 * it. Each test saves an empty project with a copied video as Project.mp4 and opens the share
 * screen on it. It then clicks a cover button and starts the requested ThumbnailActivity itself
 * from the captured intent. Tools are picked by position in the tool grid and edits are kept or
 * dropped with the edit done and cancel buttons. Done waits for the save, then hands RESULT_OK
 * back to the share screen; results are checked on the clip manager's tracks, on the files in the
 * project's one cover folder and on the share list's item count.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.ColorSeekBar;
import com.cydalin.vlogit.view.DrawView;
import com.cydalin.vlogit.view.FloatingToast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.cydalin.vlogit.JobTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover maker (ThumbnailActivity) as the share screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailJobsTest {

    /**
     * Every controller opened through open, so tearDown can close each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The project folder made by openShare; coverDir and the close test look for subfolders in it.
     */
    private String projectPath;
    /**
     * The screen that requested the cover maker; results are fed back to it and its list is
     * checked.
     */
    private ShareActivity share;

    @Before
    public void setUp() throws Exception {
        JobTestSupport.clearFileProviderRoots();
        JobTestSupport.reset();
        // On a device DCIM lies in external storage, which the app's file provider paths rely on.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        // Toasts are cancelled first, while the screens' windows are still open, and only then is
        // each screen closed.
        FloatingToast.cancelAll();
        for (ActivityController<?> controller : screens) {
            JobTestSupport.close(controller);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned. The
        // controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The share screen of an exported project, as the projects screen's share button opens it. */
    private void openShare() throws Exception {
        projectPath = StorageUtils.createProjectDir();
        assertTrue(new NLEProject().save(projectPath));
        // The bundled video is copied into the project as Project.mp4, and its path is what the
        // share screen is given.
        File video = JobTestSupport.asset("other/logo.mp4", new File(projectPath, "Project.mp4"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("intent_path", video.getPath());
        intent.putExtra("intent_source", "project");
        share = open(ShareActivity.class, intent);
        JobTestSupport.settle(20);
    }

    /** Opens the cover maker from the share screen's button. */
    private ShadowActivity.IntentForResult openCoverMaker(int button) throws Exception {
        share.findViewById(button).performClick();
        // Robolectric records the requested activity instead of launching it, so the caller has to
        // start the returned intent itself.
        return shadowOf(share).getNextStartedActivityForResult();
    }

    private ThumbnailActivity start(Intent intent) throws Exception {
        ThumbnailActivity thumb = open(ThumbnailActivity.class, intent);
        JobTestSupport.settle(20);
        return thumb;
    }

    private static void tool(ThumbnailActivity thumb, int position) throws Exception {
        GridView grid = thumb.findViewById(R.id.thumbnail_grid);
        // A grid makes its item views only during layout, so the first call lays it out at 1080 ×
        // 200. Later calls reuse those children.
        if (grid.getChildCount() == 0) {
            JobTestSupport.layout(grid, 1080, 200);
        }
        // The position is passed as both the item position and its id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        JobTestSupport.settle(20);
    }

    private static void editButton(ThumbnailActivity thumb, int id) throws Exception {
        thumb.findViewById(id).performClick();
        JobTestSupport.settle(20);
    }

    /** Done saves on a worker thread and finishes the screen with RESULT_OK. */
    private void done(ThumbnailActivity thumb, ShadowActivity.IntentForResult request) throws Exception {
        thumb.findViewById(R.id.thumbnail_done).performClick();
        // Polls for up to ten seconds of real time, sleeping 20 ms between drains of the main
        // looper, because the save runs on another thread. If time runs out the loop just stops
        // and the result check fails.
        long end = System.currentTimeMillis() + 10000;
        while (!thumb.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(thumb).getResultCode());
        // The share screen learns of the new cover only through this result, which its list then
        // reflects.
        shadowOf(share).receiveResult(request.intent, Activity.RESULT_OK, null);
        JobTestSupport.settle(20);
    }

    private File coverDir() {
        // The cover is saved into a subfolder of the project, and exactly one is expected.
        File[] dirs = new File(projectPath).listFiles(File::isDirectory);
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Sends down, a move to the midpoint, a move to the end and up, ten milliseconds apart.
        // All events share one down time, so they form a single gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aFrameAndABorderThenDoneSaveTheCoverIntoTheProjectAndTheShareListShowsIt() throws Exception {
        openShare();
        ShadowActivity.IntentForResult request = openCoverMaker(R.id.thumbnail_create);
        assertEquals(ThumbnailActivity.class.getName(), request.intent.getComponent().getClassName());
        ThumbnailActivity thumb = start(request.intent);

        // Frame: the time bar of the frame tool covers the video's clip.
        tool(thumb, 0);
        // Position 0 is the frame tool, whose panel becomes visible.
        assertEquals(View.VISIBLE, thumb.findViewById(R.id.thumbnail_content).getVisibility());
        View bar = thumb.findViewById(R.id.split_time_bar);
        layOut(bar, 1000, 200);
        // Dragging the time bar's indicator from the start to the middle seeks the player there.
        drag(bar, 2, bar.getHeight() - 2, bar.getWidth() / 2f, bar.getHeight() - 2);
        // The seek is only seen through the player's audio time rising above zero, which waitFor
        // polls.
        JobTestSupport.waitFor("the seek", () -> thumb.getMediaView().getMediaPlayer().getAudioTime() > 0);
        editButton(thumb, R.id.thumbnail_edit_done);
        // Edit done closes the tool panel again.
        assertEquals(View.GONE, thumb.findViewById(R.id.thumbnail_content).getVisibility());

        // Border: width step 8 draws a border 40 wide; done keeps it.
        tool(thumb, 1);
        ((SeekBar) thumb.findViewById(R.id.color_width_seekbar)).setProgress(8);
        editButton(thumb, R.id.thumbnail_edit_done);
        // Width step 8 gives a border of 40. Reading it after edit done shows the value was kept.
        assertEquals(40, thumb.getDrawView().getBorderWidth());

        done(thumb, request);
        File cover = coverDir();
        assertTrue(new File(cover, "Project.xml").exists());
        assertNotNull(BitmapFactory.decodeFile(new File(cover, "Project.png").getPath()));
        // draw.json holds the border and the chosen frame time; a frame time above zero shows the
        // seek reached the saved cover.
        JSONObject draw = new JSONObject(new String(Files.readAllBytes(new File(cover, "draw.json").toPath()), "UTF-8"));
        assertEquals(40, draw.getJSONObject("borderData").getInt("borderWidth"));
        assertTrue(draw.getLong("frameTime") > 0);
        RecyclerView list = share.findViewById(R.id.share_recycler);
        // After the result the share list holds two items, where the close test leaves it at one.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aTitleAndADrawingStayWithDoneAndAnEmojiGoesWithCancel() throws Exception {
        openShare();
        ShadowActivity.IntentForResult request = openCoverMaker(R.id.thumbnail_create);
        ThumbnailActivity thumb = start(request.intent);

        // Title: the panel adds one; its keyboard opens the text screen, whose text comes back.
        tool(thumb, 2);
        // Choosing the title tool adds one caption clip to track 3 right away.
        assertEquals(1, NLEClipManager.getInstance().getClips(3).size());
        thumb.findViewById(R.id.title_keyboard).performClick();
        // The keyboard asks for text through a result. The test opens TitleInputActivity itself
        // and passes its result code and intent back to the cover maker.
        ShadowActivity.IntentForResult typing = shadowOf(thumb).getNextStartedActivityForResult();
        TitleInputActivity input = open(TitleInputActivity.class, typing.intent);
        ((EditText) input.findViewById(R.id.edit_text)).setText("Our trip");
        input.findViewById(R.id.edit_ok).performClick();
        shadowOf(thumb).receiveResult(typing.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        NLECaptionClip title = (NLECaptionClip) NLEClipManager.getInstance().getClips(3).get(0);
        assertTrue(title.getText().contains("Our trip"));
        // Font: the fonts the app copies from its assets at start are offered after the default.
        File fonts = new File(StorageUtils.getNamedDirectory("Resource", "fonts"));
        // Copies every font asset into the fonts folder the screen reads, as the app does at
        // start.
        fonts.mkdirs();
        for (String font : RuntimeEnvironment.getApplication().getAssets().list("fonts")) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("fonts/" + font)) {
                Files.copy(in, new File(fonts, font).toPath());
            }
        }
        thumb.findViewById(R.id.title_font).performClick();
        JobTestSupport.settle(20);
        RecyclerView fontList = (RecyclerView) find(thumb.findViewById(R.id.thumbnail_content_layout), RecyclerView.class);
        layOut(fontList, 1000, 300);
        // Row 0 is the default font, so row 1 is the first copied font, whose typeface path lies
        // in that folder.
        fontList.getChildAt(1).performClick();
        assertTrue(title.getTextTypeface().startsWith(fonts.getPath()));
        // Colour: a touch on the colour bar colours the text.
        thumb.findViewById(R.id.title_style).performClick();
        JobTestSupport.settle(20);
        View colours = find(thumb.findViewById(R.id.thumbnail_content_layout), ColorSeekBar.class);
        layOut(colours, 1000, 100);
        int before = title.getTextColor();
        // The drag runs below the bar's middle by a fortieth of its width. Laid out at 1000 × 100
        // that is y = 50 + 25 = 75, from x = 300 to x = 700.
        float band = colours.getHeight() / 2f + colours.getWidth() / 40f;
        drag(colours, colours.getWidth() * 0.3f, band, colours.getWidth() * 0.7f, band);
        // The bar hands its colour on when it is drawn again.
        colours.draw(new Canvas(Bitmap.createBitmap(colours.getWidth(), colours.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(title.getTextColor() != before);
        editButton(thumb, R.id.thumbnail_edit_done);
        // Edit done keeps the single title rather than adding or dropping one.
        assertEquals(1, NLEClipManager.getInstance().getClips(3).size());

        // Emoji: a tapped emoji is added; cancel takes it away again.
        tool(thumb, 3);
        // The first view with a click listener inside the emoji panel is used as an emoji.
        View emoji = firstClickable(thumb.findViewById(R.id.emoji_fragment));
        assertNotNull(emoji);
        emoji.performClick();
        // A tapped emoji adds one clip to track 2, and edit cancel removes it again.
        assertEquals(1, NLEClipManager.getInstance().getClips(2).size());
        editButton(thumb, R.id.thumbnail_edit_cancel);
        assertEquals(0, NLEClipManager.getInstance().getClips(2).size());

        // Drawing: a stroke on the draw view stays with done and is saved with the cover.
        tool(thumb, 4);
        DrawView drawView = thumb.getDrawView();
        drag(drawView, 10, 10, 60, 40);
        // One drag makes one stroke. Edit done leaves it in place, and it is saved as a single
        // drawData entry.
        assertEquals(1, drawView.getDrawDataList().size());
        editButton(thumb, R.id.thumbnail_edit_done);
        assertEquals(1, drawView.getDrawDataList().size());

        done(thumb, request);
        String json = new String(Files.readAllBytes(new File(coverDir(), "draw.json").toPath()), "UTF-8");
        assertEquals(1, new JSONObject(json).getJSONArray("drawData").length());
    }

    /**
     * Lays a view out only while its width is still zero, so a view the screen has already laid
     * out keeps its own size.
     */
    private static void layOut(View view, int width, int height) {
        if (view.getWidth() == 0) {
            JobTestSupport.layout(view, width, height);
        }
    }

    /**
     * Depth-first search for the first view with a click listener. A group with more than three
     * children is not returned itself; the search looks into its children instead. A null root
     * gives null.
     */
    private static View firstClickable(View root) {
        if (root == null) {
            return null;
        }
        if (root.hasOnClickListeners() && !(root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 3)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aCameraPhotoBecomesTheCoverPicture() throws Exception {
        openShare();
        // Camera permission is granted so the capture button sends out the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = openCoverMaker(R.id.thumbnail_capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes its photo where EXTRA_OUTPUT points.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The path of the EXTRA_OUTPUT Uri is appended to the external storage directory to find
        // where the photo must be written.
        File photo = new File(Environment.getExternalStorageDirectory().getPath() + output.getPath());
        // A 64 × 36 solid-colour JPEG written there acts as the camera's photo.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2266aa);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK makes the share screen request the cover maker itself, with
        // "intentFlag" 1.
        shadowOf(share).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(1, request.intent.getIntExtra("intentFlag", 0));

        ThumbnailActivity thumb = start(request.intent);
        NLEClip clip = NLEClipManager.getInstance().getClip(0, 0);
        // The photo becomes clip 0 of track 0, with type 3.
        assertEquals(photo.getPath(), clip.getPath());
        assertEquals(3, clip.getType());
        done(thumb, request);
        assertNotNull(BitmapFactory.decodeFile(new File(coverDir(), "Project.png").getPath()));
    }

    @Test
    public void closeLeavesTheProjectAsItWas() throws Exception {
        openShare();
        ShadowActivity.IntentForResult request = openCoverMaker(R.id.thumbnail_create);
        ThumbnailActivity thumb = start(request.intent);
        // The cover maker works in a new folder of the project from the start.
        assertEquals(1, new File(projectPath).listFiles(File::isDirectory).length);
        // Close must cancel, delete that folder, keep Project.mp4 and leave the share list at one
        // item.
        thumb.findViewById(R.id.thumbnail_close).performClick();
        assertTrue(thumb.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(thumb).getResultCode());
        assertEquals(0, new File(projectPath).listFiles(File::isDirectory).length);
        assertTrue(new File(projectPath, "Project.mp4").exists());
        RecyclerView list = share.findViewById(R.id.share_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
