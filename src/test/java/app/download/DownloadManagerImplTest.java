/*
 * Tests the download manager end to end against a local stub HTTP server that serves one generated
 * file from a temporary folder. Each test starts a download with an expected MD5 and then blocks
 * on a one-shot latch. The registered listener releases that latch from either onComplete or
 * onError and records which result arrived. The server-override system property is set to the
 * stub's address in setUp and cleared in tearDown, so other tests in the same JVM are not
 * redirected.
 */
package app.download;

import app.download.api.DownloadManager;
import app.network.ServerOverride;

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
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubServer server;
    private DownloadManagerImpl manager;
    private byte[] content;
    private File target;
    /**
     * A count of one means the first callback, completion or error, releases the test thread; a
     * second countDown at zero changes nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written by the listener callbacks and read by the test thread once the latch opens; each
     * test asserts that exactly one of these two fields was set.
     */
    private volatile String completedPath;
    private volatile Exception error;

    @Before
    public void setUp() throws Exception {
        File root = temp.newFolder("server");
        content = new byte[300 * 1024];
        // The fixed seed 7 gives the same 300 KiB of content on every run, so the file and its
        // digest are identical each time.
        new Random(7).nextBytes(content);
        Files.write(new File(root, "pack.zip").toPath(), content);
        server = new StubServer(root);
        // Port 0 leaves the port choice to the server, so the base URL is read back from it on the
        // next line rather than fixed.
        server.start(0);
        System.setProperty(ServerOverride.PROPERTY, server.getBaseUrl());
        target = new File(temp.newFolder("resources"), "pack.zip");

        manager = new DownloadManagerImpl();
        manager.addListener(new DownloadManager.Listener() {
            @Override
            public void onProgress(String srcUri, int progress) {
            }

            @Override
            public void onComplete(String srcUri, String dstPath) {
                completedPath = dstPath;
                done.countDown();
            }

            @Override
            public void onError(String srcUri, Exception e) {
                error = e;
                done.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        manager.release();
        server.stop();
        System.clearProperty(ServerOverride.PROPERTY);
    }

    @Test
    public void fileWithMatchingMd5ArrivesAndCompletes() throws Exception {
        StringBuilder md5 = new StringBuilder();
        // Hex-encodes the 16 digest bytes into 32 lowercase characters; %02x keeps a leading zero
        // (byte 0x0a gives "0a") and formats a negative byte such as -1 as "ff".
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            md5.append(String.format("%02x", b));
        }
        manager.download(server.fileUrl("pack.zip"), target.getPath(), md5.toString());

        // A false return means neither callback fired within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(null, error);
        assertEquals(target.getPath(), completedPath);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void wrongMd5FailsAndLeavesNoFile() throws Exception {
        // A well-formed 32-character hex digest that does not match the content, so only the
        // comparison can fail.
        manager.download(server.fileUrl("pack.zip"), target.getPath(), "0123456789abcdef0123456789abcdef");

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(null, completedPath);
        assertEquals("md5 check failed", error.getMessage());
        // The resources folder was created empty in setUp, so zero entries means neither the
        // target nor any leftover partial file remains there.
        assertEquals(0, target.getParentFile().list().length);
    }
}
