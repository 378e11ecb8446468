/*
 * Serves a store sticker pack with id 7 and a single item, Cat, from a temporary folder. While the
 * stub server runs, the test finds the pack through ClipResourceManager, downloads it and waits
 * for it to install. With the server stopped, it adds a sticker from the built-in set and then the
 * pack's Cat sticker in the sticker panel. Closing the panel twice must save a project that refers
 * to cat.png. The editor steps come from a CaptionStickerJobsTest instance.
 */
package com.cydalin.vlogit.editor.panel;

import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.effect.EffectFragment;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.clip.resmgr.ClipResourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A sticker from a store pack, in a JVM of its own: the store's download manager is a process
 * singleton that the other tests' closed screens have released. Uses CaptionStickerJobsTest's editor steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerPackJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Editor helper; this class's setUp and tearDown forward to it, because JUnit only runs the
     * lifecycle methods of the test class itself.
     */
    private final CaptionStickerJobsTest editor = new CaptionStickerJobsTest();

    @Before
    public void setUp() {
        editor.setUp();
    }

    @After
    public void tearDown() {
        editor.tearDown();
    }

    @Test
    public void stickersFromTheBuiltInSetAndAnInstalledStorePack() throws Exception {
        // The store's download of a free sticker pack, as its detail screen starts it.
        File pack = new File(temp.getRoot(), "mall/sticker/7/pack");
        CaptionStickerJobsTest.writePng(new File(pack, "cat.png"));
        CaptionStickerJobsTest.writePng(new File(pack, "cat_icon.png"));
        Files.write(new File(pack, "config.json").toPath(),
                "{\"items\":[{\"name\":\"Cat\",\"icon\":\"cat_icon.png\",\"res\":\"cat.png\"}]}".getBytes("UTF-8"));
        Files.write(new File(temp.getRoot(), "mall/sticker/7/info.properties").toPath(), "name=Cats\n".getBytes("UTF-8"));
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            editor.openEditor();
            final ClipResource[] found = new ClipResource[1];
            // onError throws an AssertionError so a failed lookup is not silently ignored while
            // the wait below runs.
            ClipResourceManager.getInstance().requestResource(ResourceType.StickerResource, "7", false, new ResultCallback<ClipResource>() {
                @Override
                public void onSuccess(ClipResource result) {
                    found[0] = result;
                }

                @Override
                public void onError(Exception error) {
                    throw new AssertionError(error);
                }
            });
            CaptionStickerJobsTest.waitUntil("pack found", () -> found[0] != null);
            ClipResourceManager.getInstance().downloadResource(found[0]);
            CaptionStickerJobsTest.waitUntil("pack installed", () -> JobTestSupport.installed(found[0]));
        } finally {
            // The finally block stops the server even when a wait times out. The panel steps after
            // it rely only on the files the download has already installed.
            JobTestSupport.stopServer(server);
        }

        assertTrue(editor.openPanel(1) instanceof StickerPanel);
        View effects = editor.page(EffectFragment.class).getView();
        editor.clickCard(effects, 0);
        // The argument counts stickers: 1 here for the built-in one, 2 below once the pack sticker
        // is added.
        NLEClip builtIn = editor.waitForSticker(1);
        // The built-in sticker must have type 5 and come from the bundled Resource/sticker folder.
        assertEquals(5, builtIn.getType());
        assertTrue(builtIn.getPath(), builtIn.getPath().endsWith("Resource/sticker/Follow Sticker.flv"));

        editor.nextSticker();
        // The installed pack has its own tab of items beside the built-in set.
        List<View> names = CaptionStickerJobsTest.shown(effects, View.class, R.id.effect_name);
        // A value of -1 means Cat is not shown. If several names match, the last index wins, and
        // it is used as the card index, so names and cards must be listed in the same order.
        int cat = -1;
        for (int i = 0; i < names.size(); i++) {
            if ("Cat".equals(((TextView) names.get(i)).getText().toString())) {
                cat = i;
            }
        }
        assertTrue("Cat shown", cat >= 0);
        editor.clickCard(effects, cat);
        NLEClip fromPack = editor.waitForSticker(2);
        assertTrue(fromPack.getPath(), fromPack.getPath().endsWith("/cat.png"));
        // Done shows the list of stickers, done again keeps them and saves the project.
        editor.click(R.id.done);
        editor.closePanel(R.id.done);
        assertTrue(editor.savedProject().contains("cat.png"));
    }
}
