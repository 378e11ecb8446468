/*
 * Exercises the editor's speed, colour adjustment, filter, transition and picture-in-picture
 * panels. Each test opens MainActivity on a new project, opens a panel by its menu position,
 * drives its seek bars, effect pagers or touch box, and checks the clips that JobTestSupport.clip
 * and NLEClipManager return. Most tests then close with done or cancel and reopen the saved
 * project through reopenProject to see what was kept. JobTestSupport.settle runs after each step
 * so posted and background work can catch up, and CameraRoll answers the media query for a
 * recorded video.
 */
package com.cydalin.vlogit.editor.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.clip.resmgr.ClipResourceManager;

import static com.cydalin.vlogit.JobTestSupport.clip;
import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.item;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static com.cydalin.vlogit.JobTestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's speed, colour adjustment, filter, transition and picture-in-picture panels, opened from
 * the editor's menu on a new project of two videos (4 s, 6 s) and a photo, as the album's "Next" opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectPanelJobsTest {

    /**
     * The editor started last. reopenProject replaces it with a new activity on the same project.
     */
    private MainActivity main;
    /**
     * The folder that openEditor created. reopenProject and the Project.xml check both use it.
     */
    private String projectPath;

    @Before
    public void setUp() {
        JobTestSupport.reset();
        // Resets the resource manager singleton so its state does not carry into the next test.
        ClipResourceManager.getInstance().reset();
        // The app's first screen starts the render service (AppInitializer.onFirstActivityCreated) long before
        // the editor; the activity tracker outlives a test, so a later test's editor would not be "first".
        RenderService.init(RuntimeEnvironment.getApplication(), NLECallerImpl.getInstance());
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
    }

    static void settle() throws InterruptedException {
        // Every step waits through this same call with the same argument, 15.
        JobTestSupport.settle(15);
    }

    /** The album's "Next": the picked list goes to the application and the editor opens on a new project folder. */
    MainActivity openEditor() throws Exception {
        List<MediaClip> list = new ArrayList<>();
        // Two 1280×720 videos and a photo with lengths 4000000, 6000000 and 5000000, so the
        // timeline ends at 15000000, the first value the speed test checks.
        list.add(item(video(photo("a.mp4"), 4000, 1280, 720), 0, 4000000));
        list.add(item(video(photo("b.mp4"), 6000, 1280, 720), 0, 6000000));
        list.add(item(photo("c.png"), 1, 5000000));
        projectPath = StorageUtils.createProjectDir();
        return start(editorIntent(list, projectPath));
    }

    /** The projects screen's "edit": the editor opens the saved project. */
    MainActivity reopenProject() throws Exception {
        // flagNew false together with the saved folder opens the existing project instead of
        // building one from picked clips.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("projectPath", projectPath);
        intent.putExtra("flagNew", false);
        return start(intent);
    }

    private MainActivity start(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Polls for up to 10 s of real time, settling between checks, until the timeline's
        // controller exists; the assert fails the test if it never appears.
        long end = System.currentTimeMillis() + 10000;
        while (main.getClipListController() == null && System.currentTimeMillis() < end) {
            settle();
        }
        assertNotNull(main.getClipListController());
        settle();
        return main;
    }

    /** Taps the editor's bottom menu item at this position and returns the panel it opened. */
    BasePanel openPanel(int position) throws Exception {
        RecyclerView menu = main.findViewById(R.id.main_effect_recycler);
        // Scrolls first because a menu item off screen has no bound holder, and the lookup below
        // would then return null.
        menu.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(position);
        holder.itemView.findViewById(R.id.card_main_edit).performClick();
        settle();
        return main.getStageController().getCurrentEditor();
    }

    void tap(int id) throws Exception {
        main.findViewById(id).performClick();
        settle();
    }

    /** Clicks the clickable view that holds a text with this label, the way a user taps a named item. */
    static boolean clickLabel(View root, String label) {
        // Depth first, finds a TextView whose text equals the label and climbs to the nearest view
        // with a click listener, the label itself included, then returns whether that click was
        // handled. A match with no clickable ancestor returns false, so the search goes on to
        // later views.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickLabel(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Pages through a panel's effect pager until the named item shows, then taps it. */
    void tapEffect(int pagerId, String label) throws Exception {
        android.support.v4.view.ViewPager pager = main.findViewById(pagerId);
        // Tries the pages in order and taps on the first page where the label is found, failing if
        // none has it.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            settle();
            if (clickLabel(pager, label)) {
                settle();
                return;
            }
        }
        throw new AssertionError("no effect named " + label);
    }

    @Test
    public void speedChangesVideoLengthAndTimelineAndPhotoShowsError() throws Exception {
        openEditor();
        // 4000000 + 6000000 + 5000000 = 15000000.
        assertEquals(15000000L, clip(2).getPosition() + clip(2).getDuration());
        openPanel(6);
        SeekBar bar = main.findViewById(R.id.speed_seekbar);
        TextView value = main.findViewById(R.id.speed_value);
        // The readings in this test fit speed = 0.2 + progress / 1000: 800 gives 1.0X, 1800 gives
        // 2.0X, 0 gives 0.2X and 3800 gives 4.0X.
        assertEquals(800, bar.getProgress());
        assertEquals("1.0X", value.getText().toString());

        bar.setProgress(1800);
        assertEquals("2.0X", value.getText().toString());
        // At 2.0X the 4000000 first video lasts 2000000, so the second video starts there and the
        // end moves from 15000000 to 13000000.
        assertEquals(2000000L, clip(0).getDuration());
        assertEquals(2000000L, clip(1).getPosition());
        assertEquals(13000000L, clip(2).getPosition() + clip(2).getDuration());
        bar.setProgress(0);
        assertEquals("0.2X", value.getText().toString());
        // At 0.2X the video lasts 4000000 / 0.2 = 20000000, and at 4.0X it lasts 1000000.
        assertEquals(20000000L, clip(0).getDuration());
        bar.setProgress(3800);
        assertEquals("4.0X", value.getText().toString());
        assertEquals(1000000L, clip(0).getDuration());

        // Cancel puts every speed back.
        tap(R.id.cancel);
        assertEquals(1f, clip(0).getSpeed(), 0.001f);

        openPanel(6);
        ((SeekBar) main.findViewById(R.id.speed_seekbar)).setProgress(1800);
        tap(R.id.done);
        // Done wrote Project.xml, which reopenProject then loads.
        assertTrue(new File(projectPath, "Project.xml").isFile());

        reopenProject();
        assertEquals(2f, clip(0).getSpeed(), 0.001f);
        openPanel(6);
        assertEquals("2.0X", ((TextView) main.findViewById(R.id.speed_value)).getText().toString());

        // The photo, picked in the timeline strip, has no speed: the panel shows its error view.
        RecyclerView strip = main.findViewById(R.id.main_content_recycler);
        // Scrolling the strip to the photo makes it the selected clip, index 2.
        strip.smoothScrollToPosition(2);
        settle();
        assertEquals(2, main.getSelectedIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.speed_error).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.speed_layout).getVisibility());
    }

    @Test
    public void adjustmentSetsSixValuesNearZeroUnsetCancelRestoresDoneKeeps() throws Exception {
        openEditor();
        openPanel(8);
        int[] ids = {R.id.bar_brightness, R.id.bar_contrast, R.id.bar_saturation, R.id.bar_temperature,
                R.id.bar_sharpness, R.id.bar_vignette};
        for (int id : ids) {
            SeekBar bar = main.findViewById(id);
            // Every bar starts at its midpoint, the position that counts as unset.
            assertEquals(bar.getMax() / 2, bar.getProgress());
        }
        SeekBar brightness = main.findViewById(R.id.bar_brightness);
        int half = brightness.getMax() / 2;
        // Three quarters of each bar: half + half / 2. With a maximum of 200 that is 100 + 50 =
        // 150.
        for (int id : ids) {
            ((SeekBar) main.findViewById(id)).setProgress(half + half / 2);
        }
        assertEquals("+50%", ((TextView) main.findViewById(R.id.text_brightness)).getText().toString());
        // The same progress reads +50% but stores 0.26 for brightness and 0.5 for the other five
        // values, so brightness is scaled differently.
        assertEquals(0.26f, clip(0).getBrightness(), 0.001f);
        assertEquals(0.5f, clip(0).getContrast(), 0.001f);
        assertEquals(0.5f, clip(0).getSaturation(), 0.001f);
        assertEquals(0.5f, clip(0).getTemprature(), 0.001f);
        assertEquals(0.5f, clip(0).getSharpness(), 0.001f);
        assertEquals(0.5f, clip(0).getVignette(), 0.001f);
        // Back on the midpoint the value counts as unset.
        ((SeekBar) main.findViewById(R.id.bar_contrast)).setProgress(half);
        // This is the same value that cancel leaves brightness and vignette at below.
        assertEquals(1.2334456E7f, clip(0).getContrast(), 0f);

        // Cancel sets everything changed in this session back to that unset value.
        tap(R.id.cancel);
        assertEquals(1.2334456E7f, clip(0).getBrightness(), 0f);
        assertEquals(1.2334456E7f, clip(0).getVignette(), 0f);

        // Progress 0 is the bottom of the range and gives -1. After done and a reopen the bar
        // shows 0 again, and the untouched bars stay at half.
        openPanel(8);
        ((SeekBar) main.findViewById(R.id.bar_saturation)).setProgress(0);
        tap(R.id.done);
        assertEquals(-1f, clip(0).getSaturation(), 0.001f);

        reopenProject();
        assertEquals(-1f, clip(0).getSaturation(), 0.001f);
        openPanel(8);
        assertEquals(0, ((SeekBar) main.findViewById(R.id.bar_saturation)).getProgress());
        assertEquals(half, ((SeekBar) main.findViewById(R.id.bar_brightness)).getProgress());
    }

    @Test
    public void filtersApplyLutEffectAndStoreFilterWithStrengthAndStoreButton() throws Exception {
        openEditor();
        openPanel(7);
        // The LUT path is the Resource/filter folder plus F1.png.fog. Tapping F1 sets it on clip 0
        // only, and clip 1 stays empty.
        String lutF1 = StorageUtils.getNamedDirectory("Resource", "filter") + "F1.png.fog";
        tapEffect(R.id.filter_view_pager, "F1");
        assertEquals(lutF1, clip(0).getLookupTable());
        assertEquals("", clip(0).getEffectId());
        assertEquals("", clip(1).getLookupTable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_layout).getVisibility());
        ((SeekBar) main.findViewById(R.id.filter_progress)).setProgress(40);
        // Progress 40 gives an intensity of 0.4.
        assertEquals(0.4f, clip(0).getLookupTableIntensity(), 0.001f);

        // Picking Glitchy sets an effect id, clears the LUT, and hides the strength row.
        tapEffect(R.id.filter_view_pager, "Glitchy");
        assertEquals("Glitchy", clip(0).getEffectId());
        assertEquals("", clip(0).getLookupTable());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.filter_layout).getVisibility());

        // Apply to all: every clip gets the LUT.
        tap(R.id.filter_check);
        tapEffect(R.id.filter_view_pager, "F2");
        for (int i = 0; i < 3; i++) {
            assertTrue(clip(i).getLookupTable().endsWith("F2.png.fog"));
        }
        // Cancel removes the LUTs from every clip, including the ones apply-to-all set.
        tap(R.id.cancel);
        assertEquals("", clip(0).getLookupTable());
        assertEquals("", clip(2).getLookupTable());

        openPanel(7);
        tapEffect(R.id.filter_view_pager, "F1");
        ((SeekBar) main.findViewById(R.id.filter_progress)).setProgress(40);
        tap(R.id.done);
        // The reopened project shows the saved LUT, and the strength bar is back at 40.
        reopenProject();
        openPanel(7);
        assertEquals(lutF1, clip(0).getLookupTable());
        assertEquals(40, ((SeekBar) main.findViewById(R.id.filter_progress)).getProgress());

        // The store button opens the store on its filter tab.
        tap(R.id.mall_image);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(com.cydalin.vlogit.mall.main.MallActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("filter", store.getStringExtra("clip_resource_type"));
    }

    @Test
    public void transitionsPickCycleApplyAllAndSingleClipRefuses() throws Exception {
        openEditor();
        openPanel(4);
        RecyclerView joins = main.findViewById(R.id.transition_recycler);
        // Items: clip, join, clip, join, clip. Tap the join between the second video and the photo.
        joins.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        tapEffect(R.id.transition_view_pager, "TransDissolve");
        // The join at item 3 sits before clip 2, the photo, and the transition is stored on that
        // clip; clip 1 keeps none.
        assertEquals("TransDissolve", clip(2).getTransitionId());
        assertEquals("", clip(1).getTransitionId());
        int type = clip(2).getTransitionType();
        // Tapping the same transition again steps its type and wraps at the count: type 2 of 3
        // becomes (2 + 1) % 3 = 0.
        tapEffect(R.id.transition_view_pager, "TransDissolve");
        assertEquals((type + 1) % clip(2).getTransitionCount(), clip(2).getTransitionType());

        // With apply-to-all on, the next pick reaches both clips that have a join before them,
        // clips 1 and 2.
        tap(R.id.transition_check);
        tapEffect(R.id.transition_view_pager, "TransWipe");
        assertEquals("TransWipe", clip(1).getTransitionId());
        assertEquals("TransWipe", clip(2).getTransitionId());
        tap(R.id.done);

        reopenProject();
        assertEquals("TransWipe", clip(1).getTransitionId());
        openPanel(4);
        // The apply-to-all box was saved and comes back checked.
        assertTrue(((android.widget.CompoundButton) main.findViewById(R.id.transition_check)).isChecked());
        tapEffect(R.id.transition_view_pager, "TransZoom");
        // TransZoom, picked and then cancelled, leaves the saved TransWipe on both clips.
        tap(R.id.cancel);
        assertEquals("TransWipe", clip(1).getTransitionId());
        assertEquals("TransWipe", clip(2).getTransitionId());
    }

    @Test
    public void transitionsWithOneClipRefuseAndSaySo() throws Exception {
        List<MediaClip> list = new ArrayList<>();
        list.add(item(video(photo("a.mp4"), 4000, 1280, 720), 0, 4000000));
        projectPath = StorageUtils.createProjectDir();
        start(editorIntent(list, projectPath));
        RecyclerView menu = main.findViewById(R.id.main_effect_recycler);
        // Item 4 is the transition entry. With a single clip the tap opens no panel and shows a
        // notice instead.
        menu.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.card_main_edit).performClick();
        assertEquals(null, main.getStageController().getCurrentEditor());
        String message = main.getString(R.string.main_transition_notice);
        boolean shown = false;
        org.robolectric.shadows.ShadowWindowManagerImpl windows =
                org.robolectric.shadow.api.Shadow.extract(main.getWindowManager());
        // Looks at every view the window manager holds for a TextView showing the notice text.
        for (View view : windows.getViews()) {
            shown |= view instanceof TextView && message.contentEquals(((TextView) view).getText());
        }
        assertTrue("toast " + message + " not shown", shown);
        // The refused tap leaves the screen free to turn and Export free to start.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        // The guest watermark that the projects screen copies from the assets at start.
        JobTestSupport.asset("other/logo.mp4", new File(StorageUtils.getNamedDirectory("Resource", "other"), "logo.mp4"));
        // Export is tried only after the video view reports its GL surface as ready.
        JobTestSupport.waitFor("the editor's video view", () -> main.getMediaView().isGlViewReady());
        main.findViewById(R.id.export).performClick();
        assertTrue("export refused", main.getMediaView().isLogoMode());
    }

    static void touch(View view, int action, float x, float y) {
        // Both event times are 0, and unlike the caller-facing helpers in the caption tests there
        // is no idle here; the caller settles afterwards.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down, a move to the midpoint, a move to the end, then up, with no waiting in between.
        touch(view, android.view.MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, android.view.MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, android.view.MotionEvent.ACTION_UP, x1, y1);
    }

    static com.cydalin.vlogit.view.HighlightView highlight(View root) {
        // Depth-first search that returns the first HighlightView, visible or not, or null if
        // there is none.
        if (root instanceof com.cydalin.vlogit.view.HighlightView) {
            return (com.cydalin.vlogit.view.HighlightView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                com.cydalin.vlogit.view.HighlightView found = highlight(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static android.graphics.PointF[] corners(com.cydalin.vlogit.view.HighlightView view) {
        android.graphics.PointF[] corners = new android.graphics.PointF[4];
        // getCorners writes into the points it is given, so each must exist before the call.
        for (int i = 0; i < 4; i++) {
            corners[i] = new android.graphics.PointF();
        }
        view.getCorners(corners);
        return corners;
    }

    @Test
    public void pipPicksFromAlbumOverPlayheadMovesScalesRotatesRangesDeletes() throws Exception {
        openEditor();
        // The overlay must start at the playhead, so the seek is confirmed before the panel opens.
        main.getMediaPlayer().seekAndRefresh(3000000L, true);
        JobTestSupport.waitFor("the seek", () -> main.getMediaPlayer().getAudioTime() == 3000000L);
        long playhead = main.getMediaPlayer().getAudioTime();
        openPanel(3);
        // No overlay yet: the panel opens the album in single-pick mode.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, pick.requestCode);
        assertEquals(3, pick.intent.getIntExtra("albumFlag", -1));
        // The album is started from the captured intent, and a 1280×720 PNG is then picked in it
        // as if tapped.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick.intent).setup().get();
        settle();
        File overlay = photo("overlay.png");
        Bitmap big = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(overlay)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        album.onItemSelected(item(overlay, 1, 5000000));
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(main).receiveResult(pick.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        settle();

        List<NLEClip> pips = NLEClipManager.getInstance().getClips(4);
        assertEquals(1, pips.size());
        NLEClip pip = pips.get(0);
        assertEquals(7, pip.getType());
        assertEquals(overlay.getPath(), pip.getPath());
        assertEquals(playhead, pip.getPosition());
        assertEquals(5000000L, pip.getDuration());
        com.cydalin.vlogit.view.HighlightView box = highlight(main.getWindow().getDecorView());
        assertNotNull(box);
        // The overlay's scale makes it half as wide as the box: a 1080 px wide box gives 1080 ×
        // 0.5 / 1280 ≈ 0.42.
        assertEquals(box.getWidth() * 0.5f / 1280, pip.getScale(), 0.001f);

        // Move, then scale and rotate with the corner handle.
        float x = pip.getX();
        // The drag starts at the box view's own x and y and moves 20 px right and 10 px down.
        drag(box, box.getX(), box.getY(), box.getX() + 20, box.getY() + 10);
        assertTrue(pip.getX() > x);
        float scale = pip.getScale();
        android.graphics.PointF handle = corners(box)[2];
        float cx = box.getX();
        float cy = box.getY();
        // The handle's offset from (cx, cy) goes to 1.5 times itself plus half of it turned a
        // quarter turn: (100, 0) becomes (150, 50). The offset is longer and turned, so the scale
        // grows and the angle leaves 0.
        drag(box, handle.x, handle.y, cx + (handle.x - cx) * 1.5f - (handle.y - cy) * 0.5f,
                cy + (handle.y - cy) * 1.5f + (handle.x - cx) * 0.5f);
        assertTrue(pip.getScale() > scale);
        assertTrue(pip.getAngle() != 0);

        // Time range: slide the clip's bar in the list (the bar is laid out in pixels between its two handles).
        settle();
        RecyclerView list = main.findViewById(R.id.pip);
        View rangeBar = list.getChildAt(0).findViewById(R.id.range);
        rangeBar.draw(new android.graphics.Canvas(Bitmap.createBitmap(rangeBar.getWidth(), rangeBar.getHeight(),
                Bitmap.Config.ARGB_8888)));
        int handleWidth = android.graphics.BitmapFactory.decodeResource(main.getResources(), R.drawable.left_slide).getWidth();
        float track = rangeBar.getWidth() - 2 * handleWidth;
        // The timeline length is the photo's position plus its 5000000, the total the bar divides
        // its track by.
        long total = NLEClipManager.getInstance().getClips(0).get(2).getPosition() + 5000000L;
        long position = pip.getPosition();
        // The middle of the overlay's selection is its position plus half its 5000000 length,
        // scaled to the track. Position 3000000 of 15000000 on a 600 px track with 40 px handles
        // gives 40 + 5500000 × 600 / 15000000 = 260.
        float middle = handleWidth + (position + 2500000L) * track / total;
        drag(rangeBar, middle, rangeBar.getHeight() / 2f, middle + track / 10, rangeBar.getHeight() / 2f);
        assertTrue(pip.getPosition() > position);
        // Sliding keeps the length within 200000 of 5000000.
        assertEquals(5000000L, pip.getDuration(), 200000L);

        float movedX = pip.getX();
        int angle = pip.getAngle();
        long range = pip.getPosition();
        tap(R.id.done);
        assertEquals(1, NLEClipManager.getInstance().getClips(4).size());

        reopenProject();
        pip = NLEClipManager.getInstance().getClips(4).get(0);
        assertEquals(movedX, pip.getX(), 0.001f);
        assertEquals(angle, pip.getAngle());
        assertEquals(range, pip.getPosition());
        // Cancel puts a moved overlay back.
        openPanel(3);
        // With an overlay already present, opening the panel starts no album pick.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        box = highlight(main.getWindow().getDecorView());
        ((RecyclerView) main.findViewById(R.id.pip)).getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // The thumbnail tap above selected the overlay, and this drag moves it 30 px to the left.
        drag(box, box.getX(), box.getY(), box.getX() - 30, box.getY());
        assertTrue(pip.getX() < movedX);
        tap(R.id.cancel);
        assertEquals(movedX, NLEClipManager.getInstance().getClips(4).get(0).getX(), 0.001f);

        // Delete with the box's delete handle: the last overlay goes and the panel closes.
        openPanel(3);
        box = highlight(main.getWindow().getDecorView());
        ((RecyclerView) main.findViewById(R.id.pip)).getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // Corner 0 holds the delete handle. A down and an up there remove the overlay, and because
        // it was the last one the panel closes.
        android.graphics.PointF delete = corners(box)[0];
        touch(box, android.view.MotionEvent.ACTION_DOWN, delete.x, delete.y);
        touch(box, android.view.MotionEvent.ACTION_UP, delete.x, delete.y);
        settle();
        assertEquals(0, NLEClipManager.getInstance().getClips(4).size());
        assertEquals(null, main.getStageController().getCurrentEditor());
    }

    /** The media store's answer for one recorded video: its length, date and file. */
    public static class CameraRoll extends android.content.ContentProvider {
        /**
         * The file path the provider returns; the test sets it before registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] args, String order) {
            // Ignores every argument and answers one row: duration 2000, date 0 and the recorded
            // file's path.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                    android.provider.MediaStore.Video.Media.DURATION, android.provider.MediaStore.Video.Media.DATE_TAKEN,
                    android.provider.MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{2000L, 0L, path});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pipVideoFromTheAlbumCameraComesBackByPathAndIsAdded() throws Exception {
        openEditor();
        openPanel(3);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick.intent).setup().get();
        settle();
        // Camera permission is granted so the camera button starts video capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        album.findViewById(R.id.album_camera_image).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());

        // The camera recorded a real 2 s video that the media store knows.
        File recorded = JobTestSupport.asset("other/logo.mp4", new File(Environment.getExternalStorageDirectory(), "DCIM/recorded.mp4"));
        CameraRoll.path = recorded.getPath();
        Robolectric.setupContentProvider(CameraRoll.class, "media");
        shadowOf(album).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/video/media/1")));
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        // The album returns the file path from the row's DATA column, not the content URI it
        // received.
        assertEquals(recorded.getPath(), result.getStringExtra("path"));

        // The panel checks that a frame decodes and adds the video overlay with its length.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);
        settle();
        List<NLEClip> pips = NLEClipManager.getInstance().getClips(4);
        assertEquals(1, pips.size());
        assertEquals(8, pips.get(0).getType());
        assertEquals(recorded.getPath(), pips.get(0).getPath());
        assertEquals(2000000L, pips.get(0).getDuration());
    }
}
