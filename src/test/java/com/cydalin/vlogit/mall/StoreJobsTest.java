/*
 * Exercises the store screens against a local server that serves a folder tree the tests write,
 * with each resource kept as a mall/<type>/<id> folder holding info.properties, a cover and a
 * pack. setUp clears the process-wide state that earlier tests leave and seeds three resources.
 * The static helpers open the store from the projects screen, pick tabs, find rows by the name
 * they show, read the text a progress button draws, spot shown messages and load the editor's
 * effect groups. Loading and downloading finish asynchronously, so checks go through waitFor,
 * which runs the main looper and layout in a real-time loop; StoreDownloadJobsTest uses the same
 * helpers.
 */
package com.cydalin.vlogit.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.InnerLoginActivity;
import com.cydalin.vlogit.activity.ProjectActivity;
import com.cydalin.vlogit.effect.EffectRepository;
import com.cydalin.vlogit.effect.group.EffectGroup;
import com.cydalin.vlogit.mall.detail.MallDetailActivity;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.b.b_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.clip.ClipResourceRepository;
import app.clip.resmgr.ClipResourceManager;

import static com.cydalin.vlogit.JobTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store jobs from the projects screen against the stand-in server: the tabs and pull to refresh, a
 * resource's detail, a paid and a login resource, failed downloads. The free download is in StoreDownloadJobsTest
 * (each application start registers the store manager with its downloader once more, so a JVM holds one download).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StoreJobsTest {

    /**
     * Holds the server root; deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server's folder; tests add or change files in it while the server runs.
     */
    private File root;
    /**
     * Started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Process singletons (the store manager and its table among them) and external storage outlive one test's
        // application.
        JobTestSupport.reset();
        // Empties the stored user id, the store manager and everything the repository stored, so
        // no test sees a user, a list or an install left by another.
        PreferenceStore.setString("user_id", "");
        ClipResourceManager.getInstance().reset();
        new ClipResourceRepository().deleteAll();

        root = temp.newFolder("server");
        // Cats is a free sticker with an sku and a description; featured=1 puts it first on the
        // featured tab.
        resource(root, "sticker/cats", "name=Cats\nsku=sticker_cats\nfeatured=1\ndescription=Cute cats\n", "res");
        // The two previews are named one and two, and the detail screen lists them by those names.
        write(root, "mall/sticker/cats/previews/one.png", "png");
        write(root, "mall/sticker/cats/previews/two.mp4", "mp4");
        // Dogs needs a login and has no featured line, so it shows only on the sticker tab.
        resource(root, "sticker/dogs", "name=Dogs\nstate=login\n", "res");
        // Warm is a paid filter, featured second; its config names its file under the key sh
        // rather than res.
        resource(root, "filter/warm", "name=Warm\nstate=pay\nsku=filter_warm\nfeatured=2\n", "sh");
        server = JobTestSupport.startServer(root);
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
        JobTestSupport.stopServer(server);
        // Drops the price list that the paid test points billing at, so it does not carry into the
        // next test.
        System.clearProperty("vlogit.billing.products");
    }

    /**
     * Creates missing parent folders first, then writes the text as UTF-8, replacing any existing
     * file.
     */
    static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** A store resource with its pack folder: config.json naming one item, its icon and its file. */
    static void resource(File root, String dir, String info, String key) throws Exception {
        write(root, "mall/" + dir + "/info.properties", info);
        write(root, "mall/" + dir + "/cover.png", "cover");
        // The single item names its icon and its data file; the key is the field the data file is
        // given under, res for stickers and sh for the filter here.
        write(root, "mall/" + dir + "/pack/config.json",
                "{\"items\":[{\"name\":\"one\",\"icon\":\"icon.png\",\"" + key + "\":\"one.dat\"}]}");
        write(root, "mall/" + dir + "/pack/icon.png", "icon");
        // The data file holds the resource's own folder path, so each pack's content differs.
        write(root, "mall/" + dir + "/pack/one.dat", dir);
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Lays the window out at 1080×1920; without a layout pass a RecyclerView has no child rows
        // to look up.
        JobTestSupport.layout(root, 1080, 1920);
    }

    /** Runs the main looper (and lays the screen out) until the condition holds, for about 15 s of real time. */
    static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        // 750 rounds with a 20 ms sleep give about 15 s, plus the time spent idling and laying
        // out.
        for (int i = 0; i < 750; i++) {
            // Idling runs the tasks posted to the main thread, such as results handed back from
            // background loading.
            shadowOf(Looper.getMainLooper()).idle();
            layout(activity);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the rounds run out, failing with "condition not met".
        assertTrue("condition not met", condition.call());
    }

    static MallActivity openStore() {
        // The store is reached as a user reaches it: by the mall button on the projects screen.
        ProjectActivity projects = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        projects.findViewById(R.id.mall_image).performClick();
        // The click only records the intent; nextStarted gives that intent and the store activity
        // is built from it.
        MallActivity store = Robolectric.buildActivity(MallActivity.class, nextStarted()).setup().get();
        layout(store);
        return store;
    }

    /** Selects the tab and gives its page. */
    static View tab(MallActivity store, int index) {
        ((TabLayout) store.findViewById(R.id.tl_mall_tab)).getTabAt(index).select();
        // Runs the tab change so the pager creates or shows the page's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        layout(store);
        // Pager fragments are tagged android:switcher:<pager id>:<index>, so the page is found by
        // its index.
        Fragment page = store.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_mall_main + ":" + index);
        return page.getView();
    }

    static RecyclerView list(View page) {
        return page.findViewById(R.id.recycler_view_mall_list);
    }

    /**
     * Covers only the attached children, that is, the rows laid out on screen, in their order.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_mall_item_name)).getText().toString());
        }
        return names;
    }

    static View row(RecyclerView list, String name) {
        // An absent name gives index -1, and getChildAt then returns null.
        return list.getChildAt(names(list).indexOf(name));
    }

    /** The text the progress button draws. */
    static String drawn(View button) {
        // A bitmap needs a width and height of at least 1, so a button not yet laid out still
        // draws onto a 1×1 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(button.getWidth(), 1), Math.max(button.getHeight(), 1),
                Bitmap.Config.ARGB_8888));
        button.draw(canvas);
        // In the legacy graphics mode the canvas shadow records each text draw, and joining them
        // gives all the text the button drew.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            text.append(drawn.getDrawnTextEvent(i).text);
        }
        return text.toString();
    }

    static String actionText(RecyclerView list, String name) {
        return drawn(row(list, name).findViewById(R.id.pb_mall_dl_progress));
    }

    static boolean toastShown(Activity activity, int textId) {
        String message = activity.getString(textId);
        // A message counts as shown when a TextView with exactly that string is among the views
        // added to the activity's window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof TextView && message.contentEquals(((TextView) view).getText())) {
                return true;
            }
        }
        return false;
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // One touch point at the view's horizontal centre and the given y, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Lets the view's handlers and posted work run before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The groups the editor's panel is offered (built-in first, then one per installed pack). */
    static List<EffectGroup> loadGroups(boolean stickers) throws Exception {
        final List<EffectGroup> groups = new ArrayList<>();
        // A one-slot array so the anonymous callback can set it; an error also sets it, ending the
        // wait with no groups added.
        final boolean[] done = {false};
        EffectRepository.LoadCallback callback = new EffectRepository.LoadCallback() {
            @Override
            public void onLoaded(List<EffectGroup> tabs) {
                groups.addAll(tabs);
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                done[0] = true;
            }
        };
        if (stickers) {
            EffectRepository.getInstance().loadStickers(RuntimeEnvironment.getApplication(), callback);
        } else {
            EffectRepository.getInstance().loadFilters(RuntimeEnvironment.getApplication(), callback);
        }
        // Waits up to about 10 s of real time without running the main looper.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
        }
        // A timeout fails here instead of returning an empty list.
        assertTrue(done[0]);
        return groups;
    }

    /**
     * Group names in load order.
     */
    static List<String> groups(boolean stickers) throws Exception {
        List<String> names = new ArrayList<>();
        for (EffectGroup group : loadGroups(stickers)) {
            names.add(group.getName());
        }
        return names;
    }

    static List<String> stickerGroups() throws Exception {
        return groups(true);
    }

    static List<String> filterGroups() throws Exception {
        return groups(false);
    }

    @Test
    public void storeTabsListWhatTheServerOffersAndPullReloads() throws Exception {
        MallActivity store = openStore();
        RecyclerView featured = list(tab(store, 0));
        // Featured lists Cats (featured=1) before Warm (featured=2); Dogs has no featured line.
        waitFor(store, () -> names(featured).size() == 2);
        assertEquals(Arrays.asList("Cats", "Warm"), names(featured));

        RecyclerView stickers = list(tab(store, 1));
        waitFor(store, () -> names(stickers).size() == 2);
        assertEquals(Arrays.asList("Cats", "Dogs"), names(stickers));

        RecyclerView filters = list(tab(store, 2));
        waitFor(store, () -> names(filters).size() == 1);
        assertEquals("Warm", names(filters).get(0));

        // A pull reloads the list through the store manager, which rebinds the rows (within a minute of its last
        // sync the manager answers from its cache, so a row blanked here shows its name again).
        View page = tab(store, 1);
        ((TextView) row(stickers, "Dogs").findViewById(R.id.tv_mall_item_name)).setText("");
        // A blanked name comes back only if the pull reloads and rebinds the rows.
        SmartRefreshLayout pull = page.findViewById(R.id.refresh_layout_mall_list);
        // Down at y 10, 20 moves from 40 to 610 in 30 px steps, then up at 610: a 600 px downward
        // drag.
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        for (int y = 40; y <= 610; y += 30) {
            touch(pull, MotionEvent.ACTION_MOVE, y);
        }
        touch(pull, MotionEvent.ACTION_UP, 610);
        // Done once the name is back and the pull layout has returned to the state b_2.None.
        waitFor(store, () -> names(stickers).contains("Dogs") && pull.getState() == b_2.None);
        assertEquals(Arrays.asList("Cats", "Dogs"), names(stickers));
    }

    @Test
    public void featuredTabListsTheKnownResourcesBesideOneOfATypeTheAppDoesNotKnow() throws Exception {
        // Added before the store opens; only containsAll is checked, so the row for Later may show
        // or not.
        resource(root, "unknown/later", "name=Later\nfeatured=3\n", "res");
        MallActivity store = openStore();
        RecyclerView featured = list(tab(store, 0));
        // The paid filter is offered for sale, not shown as bought.
        waitFor(store, () -> names(featured).containsAll(Arrays.asList("Cats", "Warm"))
                && actionText(featured, "Warm").contains(store.getString(R.string.global_buy)));
    }

    @Test
    public void tappingAResourceOpensItsDetail() throws Exception {
        MallActivity store = openStore();
        RecyclerView stickers = list(tab(store, 1));
        waitFor(store, () -> names(stickers).size() == 2);
        row(stickers, "Cats").performClick();
        // The row click records the detail screen's intent, which is then used to build that
        // screen.
        Intent intent = nextStarted();
        assertEquals(MallDetailActivity.class.getName(), intent.getComponent().getClassName());

        MallDetailActivity detail = Robolectric.buildActivity(MallDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.detail_title);
        // The title is filled asynchronously, so it is waited for before the other fields are
        // read.
        waitFor(detail, () -> "Cats".contentEquals(title.getText()));
        assertEquals("Cute cats", ((TextView) detail.findViewById(R.id.detail_desc)).getText().toString());
        RecyclerView previews = detail.findViewById(R.id.detail_recycler);
        // One preview row per file in the previews folder, titled by file name without its
        // extension.
        assertEquals(2, previews.getChildCount());
        assertEquals("one", ((TextView) previews.getChildAt(0).findViewById(R.id.detail_title)).getText().toString());
        assertEquals("two", ((TextView) previews.getChildAt(1).findViewById(R.id.detail_title)).getText().toString());
        // A free resource not yet installed offers the download label on the detail button.
        assertTrue(drawn(detail.findViewById(R.id.mall_detail_progress))
                .contains(detail.getString(R.string.mall_detail_download)));
    }

    @Test
    public void detailRestoredWithoutTheStoreListLoadsFromTheServer() throws Exception {
        // As after the process was restarted on this screen: the store manager holds nothing yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MallDetailActivity.class)
                .putExtra("id", "cats").putExtra("type", ResourceType.StickerResource.label);
        // Built straight from an intent with only the id and type label, and the manager was
        // emptied in setUp, so the detail must fetch its data from the server.
        MallDetailActivity detail = Robolectric.buildActivity(MallDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.detail_title);
        waitFor(detail, () -> "Cats".contentEquals(title.getText()));
        // Both previews still arrive.
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.detail_recycler)).getChildCount());
    }

    @Test
    public void paidResourceShowsItsPriceAndStaysLocked() throws Exception {
        // The price list maps Warm's sku, filter_warm, to $0.99, and the system property points
        // billing at it.
        File products = temp.newFile("products.properties");
        Files.write(products.toPath(), "filter_warm=$0.99\n".getBytes("UTF-8"));
        System.setProperty("vlogit.billing.products", products.getPath());
        MallActivity store = openStore();
        RecyclerView filters = list(tab(store, 2));
        // The button draws the price read from that list.
        waitFor(store, () -> names(filters).size() == 1 && actionText(filters, "Warm").contains("$0.99"));

        // The purchase does not go through: the failure message shows, the price stays on the
        // button and no Warm group reaches the editor.
        row(filters, "Warm").findViewById(R.id.pb_mall_dl_progress).performClick();
        waitFor(store, () -> toastShown(store, R.string.global_hint_purchase_failed));
        layout(store);
        assertTrue(actionText(filters, "Warm").contains("$0.99"));
        assertFalse(filterGroups().contains("Warm"));
    }

    @Test
    public void resourceThatNeedsLoginAsksForIt() throws Exception {
        MallActivity store = openStore();
        RecyclerView stickers = list(tab(store, 1));
        waitFor(store, () -> names(stickers).size() == 2);
        // Dogs, which needs a login, offers the login label; Cats offers the free label.
        assertTrue(actionText(stickers, "Dogs").contains(store.getString(R.string.global_login)));
        assertTrue(actionText(stickers, "Cats").contains(store.getString(R.string.global_free)));

        row(stickers, "Dogs").findViewById(R.id.pb_mall_dl_progress).performClick();
        // The login screen is started for a result.
        Intent login = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(InnerLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void failedDownloadsReportTheErrorAndInstallNothing() throws Exception {
        MallActivity store = openStore();
        RecyclerView stickers = list(tab(store, 1));
        waitFor(store, () -> names(stickers).size() == 2);

        // The pack changed on the server after the list gave its MD5.
        write(root, "mall/sticker/cats/pack/one.dat", "changed");
        // The content no longer matches the MD5 the list gave, so the download fails: the error
        // message shows, the free label stays and no Cats group is installed.
        row(stickers, "Cats").findViewById(R.id.pb_mall_dl_progress).performClick();
        waitFor(store, () -> toastShown(store, R.string.global_hint_download_failed));
        assertTrue(actionText(stickers, "Cats").contains(store.getString(R.string.global_free)));
        assertFalse(stickerGroups().contains("Cats"));

        // Removes the first message so the next wait can only be met by a new one.
        FloatingToast.cancelAll();
        // Second failure: with the server stopped, the download cannot connect.
        server.stop();
        row(stickers, "Cats").findViewById(R.id.pb_mall_dl_progress).performClick();
        waitFor(store, () -> toastShown(store, R.string.global_hint_download_failed));
        assertTrue(actionText(stickers, "Cats").contains(store.getString(R.string.global_free)));
        assertFalse(stickerGroups().contains("Cats"));
    }
}
