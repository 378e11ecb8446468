/*
 * Drives the editor's caption and sticker panels end to end under Robolectric. openEditor copies
 * the resources and opens a project of two 5 s photos. openPanel taps the editor menu, and helpers
 * tap views on the stage, drag touch events across the selection box or a range bar, and hand
 * results back from TitleInputActivity, GiphyActivity and InnerLoginActivity. Each test reads the
 * resulting clips from NLEClipManager and, after closePanel, the saved Project.xml. Work on other
 * threads is awaited with waitUntil, which polls while advancing the main looper, and every
 * activity started here is torn down newest first after each test.
 */
package com.cydalin.vlogit.editor.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.activity.GiphyActivity;
import com.cydalin.vlogit.activity.InnerLoginActivity;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.TitleInputActivity;
import com.cydalin.vlogit.album.GifFragment;
import com.cydalin.vlogit.album.StickerFragment;
import com.cydalin.vlogit.data.EmojiCategory;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.MediaImporter;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEEmojiClip;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.ColorSeekBar;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.HighlightView;
import com.cydalin.vlogit.view.RangeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs in the editor's text and sticker panels, through MainActivity opened with the Intent
 * AlbumActivity's "Next" builds for two photos.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptionStickerJobsTest {

    /**
     * A fresh folder for each test. The GIF and online-sticker tests write files into it and pass
     * its root to JobTestSupport.startServer.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every controller built by start, in start order, so tearDown can close them in reverse.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The editor opened by openEditor. Most helpers reach views and controllers through it, so
     * openEditor must run first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        JobTestSupport.reset();
        // An empty user id makes each test start signed out; the lock test expects the sticker
        // lock to be visible in that state.
        PreferenceStore.setString("user_id", "");
        // -1 is the value openEditor waits to see change once the resource copy has finished.
        PreferenceStore.setInt("last_version", -1);
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
        // Every screen closes and the app ends, as at the end of a process: the next test's first screen
        // starts the render thread again and its editor gets its own player threads.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        RuntimeEnvironment.getApplication().onTerminate();
    }

    /**
     * Advances the main looper's clock by ms in 20 ms steps, so tasks posted with delays inside
     * that span run in time order. A ms that is not a multiple of 20 rounds up: 30 gives steps at
     * t = 0 and 20, which is 40 ms. It never sleeps, so it does not wait for other threads.
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Polls the condition every 20 ms of real time for up to 20 s. Each pass sleeps so worker
     * threads can progress, then idles the main looper 20 ms so the results they posted run. The
     * final assert checks the condition once more, so a condition met on the last pass still
     * passes, and a timeout fails with the message what.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Writes a blank 64×48 ARGB PNG, creating any missing parent folders first, so the picked file
     * decodes as an image.
     */
    static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The projects screen's resource copy, then two 5 s photos in a new project opened with the Intent
     * AlbumActivity's "Next" builds; returns when the timeline is up.
     */
    void openEditor() throws Exception {
        WSApplication app = (WSApplication) RuntimeEnvironment.getApplication();
        // Runs the resource copy the projects screen runs. It finishes on its own schedule, so the
        // next line polls last_version until it leaves the -1 that setUp stored.
        new MediaImporter().copyResources(app);
        waitUntil("resources copied", () -> PreferenceStore.getInt("last_version", -1) != -1);
        List<MediaClip> clips = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png"}) {
            File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
            writePng(file);
            // Each photo is picked with a length of 5000000, the 5 s the method comment gives, so
            // the timeline is 10 s long and the later 6000000 seek fits inside it.
            clips.add(item(file, 1, 5000000));
        }
        // editorIntent builds the album's Next intent for a freshly created project folder, and
        // start records the controller so tearDown can close it.
        activity = start(MainActivity.class, editorIntent(clips, StorageUtils.createProjectDir()));
        // getClipListController stays null until the timeline is built, so a non-null value marks
        // the editor as ready. The half second after it lets posted layout work finish before any
        // views are looked up.
        waitUntil("timeline", () -> activity.getClipListController() != null);
        idle(500);
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Clicks the editor menu item (0 text, 1 stickers). */
    BasePanel openPanel(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // works only for menu items visible without scrolling, as positions 0 and 1 are.
        RecyclerView menu = activity.findViewById(R.id.main_effect_recycler);
        menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_main_edit).performClick();
        idle(500);
        // Returns the panel the click opened, or null when no panel is open.
        return activity.getStageController().getCurrentEditor();
    }

    /**
     * Looks the id up under the stage view only, so views with the same id elsewhere in the window
     * are not hit. The 300 ms idle lets the work the click posts run.
     */
    void click(int id) {
        activity.findViewById(R.id.stage).findViewById(id).performClick();
        idle(300);
    }

    /** Done or cancel on the last level of a panel: waits for it to close and the project to be saved. */
    void closePanel(int id) throws InterruptedException {
        click(id);
        // The idle after the panel closes gives the save time to write Project.xml before
        // savedProject reads it.
        waitUntil("panel closed", () -> activity.getStageController().getCurrentEditor() == null);
        idle(1000);
    }

    String savedProject() throws Exception {
        // Reads the whole Project.xml of the open project as UTF-8 text, so tests can check
        // whether a typed or deleted text was saved.
        return new String(Files.readAllBytes(new File(activity.getProjectPath(), "Project.xml").toPath()), "UTF-8");
    }

    /**
     * Collects, depth first in child order, each visible view of the type whose id matches, or of
     * any id when id is 0.
     */
    static <T extends View> List<T> shown(View root, Class<T> type, int id) {
        List<T> found = new ArrayList<>();
        collect(root, type, id, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> type, int id, List<T> found) {
        // A GONE or INVISIBLE view is skipped together with all its children, so views under a
        // hidden tab or layout are never counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view) && (id == 0 || view.getId() == id)) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, id, found);
            }
        }
    }

    private View stage() {
        return activity.findViewById(R.id.stage);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now. The event is recycled right after dispatch
        // because obtain takes it from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down, then five equal moves, then up. From x 100 to 150 the moves land at 110, 120, 130,
        // 140 and 150, so the view sees a gradual drag rather than a jump.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle(300);
    }

    private HighlightView highlight() {
        // Searches the whole window and asserts exactly one visible selection box, so a leftover
        // second box makes the test fail instead of hitting the wrong one.
        List<HighlightView> views = shown(activity.getWindow().getDecorView(), HighlightView.class, 0);
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static PointF[] corners(HighlightView view) {
        // getCorners writes into the points it is given, so all four are allocated first. Corners
        // 0 and 2 are opposite each other: corner 0 carries the delete handle and corner 2 the
        // scale handle.
        PointF[] corners = {new PointF(), new PointF(), new PointF(), new PointF()};
        view.getCorners(corners);
        return corners;
    }

    /**
     * Drags the selected clip's box by its middle, then its scale handle (corner 2) outwards and round by
     * 30 degrees: the clip takes the new centre, a larger scale and an angle.
     */
    private void moveScaleRotate(NLEClip clip) {
        HighlightView view = highlight();
        PointF[] c = corners(view);
        // The midpoint of opposite corners 0 and 2 is the box centre, where a drag moves the clip
        // instead of scaling it.
        float cx = (c[0].x + c[2].x) / 2;
        float cy = (c[0].y + c[2].y) / 2;
        float x = clip.getX();
        float y = clip.getY();
        drag(view, cx, cy, cx + 40, cy + 20);
        // The clip's x and y are fractions of the view, so a 40 px drag on a 400 px wide view adds
        // 40 / 400 = 0.1 to x.
        assertEquals(x + 40f / view.getWidth(), clip.getX(), 0.01f);
        assertEquals(y + 20f / view.getHeight(), clip.getY(), 0.01f);

        float scale = clip.getScale();
        c = corners(view);
        // The box followed the drag, so its centre moved by the same 40 and 20.
        cx += 40;
        cy += 20;
        double angle = Math.toRadians(30);
        // The handle's offset from the centre is stretched 1.5 times and then turned 30 degrees
        // with the rotation matrix. An offset of (100, 0) ends at (150·cos 30, 150·sin 30) ≈ (130,
        // 75), a drag that both grows and turns the box.
        float vx = (c[2].x - cx) * 1.5f;
        float vy = (c[2].y - cy) * 1.5f;
        drag(view, c[2].x, c[2].y, cx + (float) (vx * Math.cos(angle) - vy * Math.sin(angle)),
                cy + (float) (vx * Math.sin(angle) + vy * Math.cos(angle)));
        // The scale only has to exceed 1.2 times the old one after a 1.5 times longer drag, and
        // the angle may be off by up to 2 degrees.
        assertTrue(clip.getScale() + " after " + scale, clip.getScale() > scale * 1.2f);
        assertEquals(30, clip.getAngle(), 2);
    }

    /** Draws row 0's range bar as the screen would and slides its selection right: the clip starts later. */
    private void slideRange(RecyclerView list, NLEClip clip, long total) {
        RangeBar bar = shown(list, RangeBar.class, 0).get(0);
        // The bar is drawn on a bitmap canvas first, as a screen frame would draw it, before any
        // touch is sent.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        float slide = BitmapFactory.decodeResource(activity.getResources(), R.drawable.left_slide).getWidth();
        // The track is the bar's width less one slide-handle image at each end.
        float track = bar.getWidth() - 2 * slide;
        long start = clip.getPosition();
        long length = clip.getDuration();
        // The middle of the clip's selection in pixels. With total 10 s, start 2 s and length 3 s
        // on a 500 px track with 40 px handles: 40 + 100 + 150 / 2 = 215.
        float middle = slide + Math.round((float) start / total * track) + Math.round((float) length / total * track) / 2f;
        // Dragging a tenth of the track should move the start by a tenth of the total. In the
        // example above that is 50 px, so the start goes from 2 s to 3 s and the length stays 3 s.
        // Both checks allow a fiftieth of the total.
        drag(bar, middle, bar.getHeight() / 2f, middle + track / 10, bar.getHeight() / 2f);
        assertEquals(start + total / 10, clip.getPosition(), total / 50);
        assertEquals(length, clip.getDuration(), total / 50);
    }

    private static NLECaptionClip caption(int index) {
        // Index 0 is the first caption added, not the earliest one on the timeline: the cancel
        // test adds "Late" first and reads it back at index 0.
        return (NLECaptionClip) NLEClipManager.getInstance().getClips(3).get(index);
    }

    /** Opens TitleInputActivity from the keyboard tab, types text, picks an alignment and hands its result back. */
    private void typeCaption(String text, int alignButton) {
        click(R.id.title_keyboard);
        // Robolectric records the activity started for a result instead of launching it, so the
        // test takes the intent and starts TitleInputActivity itself.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TitleInputActivity.class.getName(), request.intent.getComponent().getClassName());
        TitleInputActivity input = start(TitleInputActivity.class, request.intent);
        ((EditText) input.findViewById(R.id.edit_text)).setText(text);
        input.findViewById(alignButton).performClick();
        input.findViewById(R.id.edit_ok).performClick();
        assertTrue(input.isFinishing());
        // edit_ok finished the input screen; its result code and intent are delivered to the
        // editor by hand, as the system would do when the screen closes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        idle(500);
    }

    private void seekTo(long time) throws InterruptedException {
        // The player reports the new time some time after the seek, so the playhead is polled
        // until getAudioTime equals the target exactly.
        activity.getMediaPlayer().seekAndRefresh(time, true);
        waitUntil("playhead", () -> activity.getMediaPlayer().getAudioTime() == time);
    }

    void clickCard(View root, int index) {
        List<View> cards = shown(root, View.class, R.id.card_effect);
        // A negative index counts from the end: with 5 cards, -1 gives 5 + (-1) = 4, the last
        // visible card.
        cards.get(index < 0 ? cards.size() + index : index).performClick();
    }

    @Test
    public void typedCaptionShowsAtThePlayheadAndDoneSavesIt() throws Exception {
        openEditor();
        // The playhead is at 2000000 on the 10 s timeline, so the caption the panel adds must
        // start there and not at 0.
        seekTo(2000000);
        assertTrue(openPanel(0) instanceof TitlePanel);
        // Opening the text panel adds one caption straight away and selects it, which the visible
        // highlight below confirms.
        assertEquals(1, NLEClipManager.getInstance().getClips(3).size());
        NLECaptionClip caption = caption(0);
        assertEquals(2000000, caption.getPosition());
        assertTrue(highlight().isHighlightVisible());

        typeCaption("Hello", R.id.keyboard_center);
        assertEquals("Hello", caption.getText());

        // Done leaves editing for the list of titles, done again closes the panel and saves the project.
        click(R.id.done);
        assertEquals(View.VISIBLE, stage().findViewById(R.id.title_list_layout).getVisibility());
        closePanel(R.id.done);
        assertTrue(savedProject().contains("Hello"));
    }

    @Test
    public void captionMovesScalesRotatesByTouchAndTakesItsTimeRangeFromTheList() throws Exception {
        openEditor();
        openPanel(0);
        NLECaptionClip caption = caption(0);
        moveScaleRotate(caption);

        // Done leaves editing for the title list, whose row 0 holds this caption's range bar.
        click(R.id.done);
        slideRange((RecyclerView) stage().findViewById(R.id.title_list), caption, activity.getMediaPlayer().getTotalDuration());
    }

    @Test
    public void captionTakesStyleColoursFontAnimationAndAlignment() throws Exception {
        openEditor();
        openPanel(0);
        NLECaptionClip caption = caption(0);
        View content = stage().findViewById(R.id.title_content_layout);

        // Style tab (open first): item 1 is the first built-in style.
        clickCard(content, 1);
        idle(300);
        assertEquals("ArtDeco", caption.getStyle());

        // Colour tab: the text colour from the colour bar, then the border width and the shadow range.
        click(R.id.title_colour);
        ColorSeekBar colours = shown(content, ColorSeekBar.class, R.id.colour_seekbar).get(0);
        int textColour = caption.getTextColor();
        // Down and up at the same point pick a colour at the bar's horizontal middle, a fortieth
        // of its width below its centre line. The check compares the caption's colour with the
        // colour the bar itself reports as selected, not with a fixed value.
        touch(colours, MotionEvent.ACTION_DOWN, colours.getWidth() / 2f, colours.getHeight() / 2f + colours.getWidth() / 40f);
        touch(colours, MotionEvent.ACTION_UP, colours.getWidth() / 2f, colours.getHeight() / 2f + colours.getWidth() / 40f);
        colours.draw(new Canvas(Bitmap.createBitmap(colours.getWidth(), colours.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNotEquals(textColour, caption.getTextColor());
        assertEquals(colours.getSelectedColor(), caption.getTextColor());
        SeekBar width = content.findViewById(R.id.colour_width_seekbar);
        content.findViewById(R.id.title_border).performClick();
        // With the border tab active, progress 20 gives a border width of 10.
        width.setProgress(20);
        assertEquals(10f, caption.getTextBorderWidth(), 0f);
        content.findViewById(R.id.title_shadow).performClick();
        // With the shadow tab active, the same bar at 40 gives a shadow offset of 8, and the
        // radius checked below is 8 as well.
        width.setProgress(40);
        assertEquals(8f, caption.getTextShadowDy(), 0f);
        // Reopening the shadow tab shows the same range and leaves the shadow as it was.
        content.findViewById(R.id.title_background).performClick();
        content.findViewById(R.id.title_shadow).performClick();
        assertEquals(40, width.getProgress());
        assertEquals(8f, caption.getTextShadowDy(), 0f);
        assertEquals(8f, caption.getTextShadowRadius(), 0f);

        // Font tab: item 1 is the first font copied to Resource/fonts.
        click(R.id.title_font);
        clickCard(content, 1);
        idle(300);
        // The label at index 1 belongs to card 1, the card that was clicked, so its name and the
        // typeface path must agree.
        String font = ((TextView) shown(content, TextView.class, R.id.effect_name).get(1)).getText().toString();
        assertTrue(caption.getTextTypeface(), caption.getTextTypeface().endsWith("fonts/" + font + ".ttf"));

        // Animation tab: item 1 is the first animation.
        click(R.id.title_animation);
        clickCard(content, 1);
        idle(300);
        // The animation id may not be set by the time the click returns, so it is polled until it
        // is no longer empty.
        waitUntil("animation", () -> !"".equals(caption.getEffectId()));

        // Alignment comes back with the typed text.
        typeCaption("Left", R.id.keyboard_start);
        assertEquals(1, caption.getTextAlign());
        assertEquals("Left", caption.getText());
    }

    @Test
    public void cancelRestoresEachCaptionAndDeleteRemovesIt() throws Exception {
        openEditor();
        // Two captions, the later one added first.
        seekTo(6000000);
        openPanel(0);
        // The panel has just added a caption at 6 s with no text, and this text goes into it.
        typeCaption("Late", R.id.keyboard_center);
        click(R.id.done);
        seekTo(1000000);
        // From the title list, title_add adds a second caption at the new playhead, 1 s.
        click(R.id.title_add);
        typeCaption("Early", R.id.keyboard_center);
        click(R.id.done);
        closePanel(R.id.done);
        // Done saved both captions, so the cancel later in this test has these two texts to go
        // back to.
        assertEquals(2, NLEClipManager.getInstance().getClips(3).size());

        // Reopened in the list: a second tap on a row edits that title; cancel brings back both texts.
        openPanel(0);
        RecyclerView list = stage().findViewById(R.id.title_list);
        for (int row = 0; row < 2; row++) {
            // The clip is read from the adapter's row before the taps, so the check below follows
            // what that row edits, whatever order the manager keeps.
            NLECaptionClip clip = (NLECaptionClip) ((com.cydalin.vlogit.adapter.ClipAdapter2) list.getAdapter()).getClips().get(row);
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.thumbnail).performClick();
            idle(300);
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.thumbnail).performClick();
            idle(300);
            typeCaption("Changed " + row, R.id.keyboard_center);
            assertEquals("Changed " + row, clip.getText());
            click(R.id.done);
        }
        // Cancel brings back both captions as they were when the panel opened, even though each
        // edit was confirmed with done inside the panel.
        closePanel(R.id.cancel);
        // Manager order is the order the captions were added: "Late" was added first although it
        // plays later.
        assertEquals("Late", caption(0).getText());
        assertEquals("Early", caption(1).getText());

        // The delete handle of the selected title removes it.
        openPanel(0);
        list = stage().findViewById(R.id.title_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        idle(300);
        PointF[] c = corners(highlight());
        // A down and an up on corner 0 with no move in between count as a tap on the delete
        // handle.
        touch(highlight(), MotionEvent.ACTION_DOWN, c[0].x, c[0].y);
        touch(highlight(), MotionEvent.ACTION_UP, c[0].x, c[0].y);
        idle(300);
        closePanel(R.id.done);
        assertEquals(1, NLEClipManager.getInstance().getClips(3).size());
        // The deleted caption's text is missing from the saved file, so closePanel's save ran
        // after the delete.
        assertFalse(savedProject().contains("Late"));
    }

    @Test
    public void captionLeftEmptyIsRemoved() throws Exception {
        openEditor();
        openPanel(0);
        assertEquals(1, NLEClipManager.getInstance().getClips(3).size());
        // Whitespace-only text counts as empty: the caption is removed and the panel closes by
        // itself, without done.
        typeCaption("  ", R.id.keyboard_center);
        waitUntil("panel closed", () -> activity.getStageController().getCurrentEditor() == null);
        assertEquals(0, NLEClipManager.getInstance().getClips(3).size());
    }

    NLEClip waitForSticker(int count) throws InterruptedException {
        // Waits until exactly count sticker clips exist and returns the newest one, the last in
        // the list.
        waitUntil("stickers " + count, () -> NLEClipManager.getInstance().getClips(2).size() == count);
        // The player thread adds the clip and posts its selection to the box under the panel's lock:
        // once the lock is free, the post is queued and the idle below runs it.
        synchronized (activity.getStageController().getCurrentEditor()) {
        }
        idle(300);
        return NLEClipManager.getInstance().getClips(2).get(count - 1);
    }

    /** Done keeps the picked sticker and shows the list, add goes back to the picker for the next one. */
    void nextSticker() {
        click(R.id.done);
        click(R.id.add);
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first fragment of the type that the support fragment manager lists, and
        // fails the test if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void emojiFromEachCategory() throws Exception {
        openEditor();
        openPanel(1);
        android.support.v4.view.ViewPager categories = stage().findViewById(R.id.emoji_pager);
        List<EmojiCategory> all = EmojiCategory.getDefaultCategories();
        for (int i = 0; i < all.size(); i++) {
            if (i > 0) {
                nextSticker();
            }
            // Switching without animation makes the page current at once. The emoji views are then
            // searched over the whole stage.
            categories.setCurrentItem(i, false);
            idle(300);
            String emoji = all.get(i).getEmojis()[0].getText();
            View target = null;
            // Compares each visible icon's text with the category's first emoji; if it appears
            // more than once, the last match is the one tapped.
            for (View view : shown(stage(), View.class, R.id.emoji_layout)) {
                if (emoji.equals(((TextView) view.findViewById(R.id.icon)).getText().toString())) {
                    target = view;
                }
            }
            assertTrue("category " + i, target != null);
            target.performClick();
            // Each pick adds one more sticker, so after category i there are i + 1: three after
            // the third category.
            NLEEmojiClip clip = (NLEEmojiClip) waitForSticker(i + 1);
            assertEquals(emoji, clip.getText());
            assertTrue(clip.getWidth() > 0);
        }
    }

    @Test
    public void gifFromTheDeviceAndOneSearchedOnGiphy() throws Exception {
        File gifs = temp.newFolder("gifs");
        // A single read into a 2048-byte buffer. length is the number of bytes read, so both
        // copies hold exactly those bytes, and the downloaded file is later checked against the
        // same length.
        byte[] gif = new byte[2048];
        int length = RuntimeEnvironment.getApplication().getAssets().open("sticker/thanks.gif").read(gif);
        Files.write(new File(gifs, "cat.gif").toPath(), java.util.Arrays.copyOf(gif, length));
        Files.write(new File(gifs, "dog.gif").toPath(), java.util.Arrays.copyOf(gif, length));
        // The server is started on the temporary folder's root, which holds gifs/ with cat.gif and
        // dog.gif. The finally block stops it even when an assert fails.
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            openEditor();
            openPanel(1);
            // The device's GIFs follow the download tile; thanks.gif was copied with the resources.
            View gifPage = page(GifFragment.class).getView();
            clickCard(gifPage, -1);
            NLEClip local = waitForSticker(1);
            assertEquals(11, local.getType());
            assertTrue(local.getPath().endsWith("thanks.gif"));

            nextSticker();
            // Card 0 is the download tile. It starts the search screen for a result instead of
            // adding a sticker.
            clickCard(gifPage, 0);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(GiphyActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(6, request.requestCode);
            GiphyActivity giphy = start(GiphyActivity.class, request.intent);
            RecyclerView results = giphy.findViewById(R.id.recycler_view);
            // Both lists load in the background, so the item counts are polled: two trending
            // results first, then one for the search "dog".
            waitUntil("trending", () -> results.getAdapter().getItemCount() == 2);
            EditText keyword = giphy.findViewById(R.id.keyword);
            keyword.setText("dog");
            keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitUntil("search", () -> results.getAdapter().getItemCount() == 1);
            idle(300);
            // The first tap downloads the GIF, the second hands its path back.
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            File downloaded = new File(StorageUtils.getNamedDirectory("Web", "gif"));
            // The download lands in the Web/gif folder, and a single .gif appearing there marks it
            // as complete before the second tap.
            waitUntil("downloaded", () -> downloaded.list((dir, name) -> name.endsWith(".gif")).length == 1);
            idle(300);
            results.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertTrue(giphy.isFinishing());
            shadowOf(activity).receiveResult(request.intent, shadowOf(giphy).getResultCode(), shadowOf(giphy).getResultIntent());
            idle(300);
            NLEClip found = waitForSticker(2);
            assertEquals(11, found.getType());
            assertTrue(found.getPath(), found.getPath().startsWith(StorageUtils.getNamedDirectory("Web", "gif")));
            // The file has the byte count read from the asset above, so it was downloaded whole.
            assertEquals(length, new File(found.getPath()).length());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    @Test
    public void stickerMovesScalesRotatesTakesRangeAndCancelDeleteDoneWork() throws Exception {
        openEditor();
        openPanel(1);
        String emoji = EmojiCategory.getDefaultCategories().get(0).getEmojis()[0].getText();
        View target = null;
        for (View view : shown(stage(), View.class, R.id.emoji_layout)) {
            if (emoji.equals(((TextView) view.findViewById(R.id.icon)).getText().toString())) {
                target = view;
            }
        }
        target.performClick();
        NLEClip sticker = waitForSticker(1);
        moveScaleRotate(sticker);
        click(R.id.done);
        RecyclerView list = stage().findViewById(R.id.sticker_clip);
        slideRange(list, sticker, activity.getMediaPlayer().getTotalDuration());
        closePanel(R.id.done);
        // The values after done, which the cancel below must bring back.
        float x = sticker.getX();
        long position = sticker.getPosition();

        // Cancel puts back what was there before the panel opened.
        openPanel(1);
        list = stage().findViewById(R.id.sticker_clip);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        idle(300);
        PointF[] c = corners(highlight());
        // Drags the box centre 30 px to the left, a change that cancel must undo.
        drag(highlight(), (c[0].x + c[2].x) / 2, (c[0].y + c[2].y) / 2, (c[0].x + c[2].x) / 2 - 30, (c[0].y + c[2].y) / 2);
        assertNotEquals(x, sticker.getX(), 0.001f);
        closePanel(R.id.cancel);
        assertEquals(x, sticker.getX(), 0.001f);
        assertEquals(position, sticker.getPosition());

        // The delete handle removes it; with no sticker left the panel closes.
        openPanel(1);
        list = stage().findViewById(R.id.sticker_clip);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        idle(300);
        c = corners(highlight());
        touch(highlight(), MotionEvent.ACTION_DOWN, c[0].x, c[0].y);
        touch(highlight(), MotionEvent.ACTION_UP, c[0].x, c[0].y);
        // No done is needed: deleting the last sticker closes the panel by itself, and the idle
        // lets the save finish.
        waitUntil("panel closed", () -> activity.getStageController().getCurrentEditor() == null);
        idle(1000);
        assertEquals(0, NLEClipManager.getInstance().getClips(2).size());
    }

    @Test
    public void lockedStickerPackOpensTheLoginScreen() throws Exception {
        openEditor();
        openPanel(1);
        // setUp emptied user_id, so the sticker page shows its lock.
        View lock = page(StickerFragment.class).getView().findViewById(R.id.lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InnerLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);

        // Signed in, the login screen returns and the lock goes.
        PreferenceStore.setString("user_id", "u1");
        shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_OK, new Intent());
        idle(300);
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void signedInOnlineStickerIsDownloadedAndAdded() throws Exception {
        File stickers = temp.newFolder("stickers");
        // Hi.flv with its Hi.png preview under stickers/ in the server's folder is expected to
        // show as one online sticker named Hi.
        Files.write(new File(stickers, "Hi.flv").toPath(), new byte[]{1, 2, 3});
        writePng(new File(stickers, "Hi.png"));
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            PreferenceStore.setString("user_id", "u1");
            openEditor();
            openPanel(1);
            ((android.support.v4.view.ViewPager) stage().findViewById(R.id.sticker_view_pager)).setCurrentItem(3, false);
            View onlinePage = page(StickerFragment.class).getView();
            assertEquals(View.GONE, onlinePage.findViewById(R.id.lock).getVisibility());
            waitUntil("online stickers", () -> shown(onlinePage, View.class, R.id.card_effect).size() == 1);
            assertEquals("Hi", ((TextView) shown(onlinePage, TextView.class, R.id.effect_name).get(0)).getText().toString());

            // The first tap downloads the sticker to Web/sticker and adds it.
            clickCard(onlinePage, 0);
            NLEClip clip = waitForSticker(1);
            assertEquals(5, clip.getType());
            assertEquals(StorageUtils.getNamedDirectory("Web", "sticker") + "Hi.flv", clip.getPath());
            // The 3 bytes written above arrived whole in Web/sticker.
            assertEquals(3, new File(clip.getPath()).length());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    @Test
    public void listedOnlineStickersStayWhenTheListFailsToLoadAfterSignIn() throws Exception {
        File stickers = temp.newFolder("stickers");
        Files.write(new File(stickers, "Hi.flv").toPath(), new byte[]{1, 2, 3});
        writePng(new File(stickers, "Hi.png"));
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            openEditor();
            openPanel(1);
            ((android.support.v4.view.ViewPager) stage().findViewById(R.id.sticker_view_pager)).setCurrentItem(3, false);
            View onlinePage = page(StickerFragment.class).getView();
            waitUntil("online stickers", () -> shown(onlinePage, View.class, R.id.card_effect).size() == 1);
            onlinePage.findViewById(R.id.lock).performClick();
            ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();

            // Signed in while the server is down: the list is fetched again, fails, and the stickers stay.
            server.stop();
            PreferenceStore.setString("user_id", "u1");
            shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_OK, new Intent());
            // A real-time sleep gives the background refetch time to fail against the stopped
            // server; the idle then runs its result on the main thread.
            Thread.sleep(2000);
            idle(500);
            assertEquals(View.GONE, onlinePage.findViewById(R.id.lock).getVisibility());
            // The one card listed before the sign-in is still shown.
            assertEquals(1, shown(onlinePage, View.class, R.id.card_effect).size());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }
}
