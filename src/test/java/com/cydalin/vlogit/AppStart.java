package com.cydalin.vlogit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.network.ServerOverride;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: runs the launcher activity of the manifest under Robolectric, lets the screens settle,
 * saves a screenshot to target/start.png, prints the activity that is showing, and exits. Unless the system property
 * vlogit.server is set, the app's servers are the stand-in server (stubs/) on an empty temporary folder.
 * Run: mvn -q test-compile exec:exec
 */
public class AppStart {
    public static void main(String[] args) throws IOException {
        // The code's own hosts can't be reached here: unless vlogit.server is set, the stand-in server answers from an
        // empty folder of its own.
        if (System.getProperty(ServerOverride.PROPERTY, "").isEmpty()) {
            File folder = Files.createTempDirectory("vlogit-server").toFile();
            folder.deleteOnExit();
            JobTestSupport.startServer(folder);
        }
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void start() throws Exception {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && next.getComponent() != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                activity = controller.setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Showing: " + activity.getClass().getName() + " (screenshot " + out.getAbsolutePath() + ")");
        }
    }
}
