/*
 * Serves a one-filter store pack from a temporary folder through a stub server, then drives the
 * editor with the steps of an EffectPanelJobsTest instance. The test lists store filters through
 * ClipResourceManager, downloads the only one offered and waits for it to install, all within one
 * shared deadline. It then picks the pack's "Sunset" item on the filter panel with filter_check
 * tapped. Finally it checks that each of the first three clips has a lookup table path that ends
 * in sunset.png.fog and names a real file.
 */
package com.cydalin.vlogit.editor.panel;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.clip.resmgr.ClipResourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The filter panel with a filter installed from the store. A class of its own: each application start
 * registers the store manager with its downloader once more, so a JVM holds one download.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectPanelStoreJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final EffectPanelJobsTest jobs = new EffectPanelJobsTest();

    @Before
    public void setUp() {
        jobs.setUp();
    }

    @After
    public void tearDown() {
        // Cancels the floating toasts the panel may have shown, so none carry into a later test in
        // the same JVM.
        FloatingToast.cancelAll();
    }

    private void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        // Creates missing parent folders so nested pack paths can be written; a failed mkdirs
        // shows up as an exception from Files.write.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void filtersOfferAnInstalledStoreFilterForAllClips() throws Exception {
        // This folder is the stub server's root, and mall/filter/warm is one store filter. Its
        // config.json lists a single item, Sunset, whose sh entry names the lut file.
        File root = temp.newFolder("server");
        write(root, "mall/filter/warm/info.properties", "name=Warm\n");
        write(root, "mall/filter/warm/cover.png", "cover");
        write(root, "mall/filter/warm/pack/config.json",
                "{\"items\":[{\"name\":\"Sunset\",\"icon\":\"icon.png\",\"sh\":\"sunset.png.fog\"}]}");
        write(root, "mall/filter/warm/pack/icon.png", "icon");
        write(root, "mall/filter/warm/pack/sunset.png.fog", "lut");
        StubServer server = JobTestSupport.startServer(root);
        try {
            jobs.openEditor();
            // Installed from the store the way its download button does it.
            final List<ClipResource> offered = new ArrayList<>();
            // Asks for page 0 with up to 20 filters. onError is empty, so a failed listing shows
            // up as the size assertion below.
            ClipResourceManager.getInstance().requestResources(ResourceType.FilterResource, 0, 20, true,
                    new ResultCallback<List<ClipResource>>() {
                        @Override
                        public void onSuccess(List<ClipResource> value) {
                            offered.addAll(value);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
            // Both wait loops share this 20-second deadline, so listing and download together must
            // finish within it.
            long end = System.currentTimeMillis() + 20000;
            while (offered.isEmpty() && System.currentTimeMillis() < end) {
                JobTestSupport.settle(15);
            }
            assertEquals(1, offered.size());
            ClipResourceManager.getInstance().downloadResource(offered.get(0));
            while (!JobTestSupport.installed(offered.get(0)) && System.currentTimeMillis() < end) {
                JobTestSupport.settle(15);
            }
            // The test requires load state 100 once the filter counts as installed.
            assertEquals(100, offered.get(0).getLoadState());

            jobs.openPanel(7);
            jobs.tap(R.id.filter_check);
            jobs.tapEffect(R.id.filter_view_pager, "Sunset");
            // Checks clips 0 to 2 and requires the file to exist on disk, not only a matching path
            // name.
            for (int i = 0; i < 3; i++) {
                String lut = JobTestSupport.clip(i).getLookupTable();
                assertTrue(lut, lut.endsWith("sunset.png.fog") && new File(lut).isFile());
            }
        } finally {
            JobTestSupport.stopServer(server);
        }
    }
}
