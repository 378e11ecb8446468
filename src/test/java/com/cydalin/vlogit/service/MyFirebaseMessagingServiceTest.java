/*
 * Robolectric tests of the push-message service. Each test builds the service, passes it a
 * RemoteMessage made from a Bundle, and reads two effects through Robolectric shadows: the
 * activity started at once and the notification posted under id 0. Messages with and without a
 * notification part must both start WelcomeActivity and post a notification whose tap starts it
 * again. A message with a marketurl entry must instead give a tap that opens a chooser over the
 * apps that handle that URL.
 */
package com.cydalin.vlogit.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.cydalin.vlogit.activity.WelcomeActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** A message as FCM delivers it: a notification part and the given data entries. */
    private static RemoteMessage message(String... data) {
        // Keys with the gcm.notification. prefix make up the notification part of the message. The
        // varargs are read as key/value pairs, so message("campaign", "spring") adds one data
        // entry, and an odd count would throw at data[i + 1].
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        bundle.putString("gcm.notification.title", "New effects");
        bundle.putString("gcm.notification.body", "Ten new stickers are in");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static Notification postedNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow gives null when nothing was posted under id 0, and the assert turns that into
        // a clear failure instead of a later NullPointerException.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        return notification;
    }

    @Test
    public void pushMessagePostsNotificationThatOpensTheApp() throws Exception {
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();

        service.onMessageReceived(message("campaign", "spring"));

        // The app is brought up at once; from a service that needs a new task.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        // The flag is tested by masking because other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Notification notification = postedNotification(app);
        assertEquals("New effects", shadowOf(notification).getContentTitle());
        assertEquals("Ten new stickers are in", shadowOf(notification).getContentText());
        // Tapping it opens the app.
        notification.contentIntent.send();
        // getNextStartedActivity removes each intent it returns, so this reads the activity
        // started by send(), not the one checked above.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataOnlyPushMessageOpensTheAppAndPostsItsNotification() throws Exception {
        // This message carries no gcm.notification keys and so has no notification part, yet the
        // test still expects a posted notification.
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        bundle.putString("campaign", "spring");
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();

        service.onMessageReceived(new RemoteMessage(bundle));

        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // send() can throw PendingIntent.CanceledException, which is why the test declares throws
        // Exception.
        postedNotification(app).contentIntent.send();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marketUrlMessageOffersEachAppThatOpensTheUrl() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "market://details?id=com.cydalin.vlogit";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Registers two activities for this exact VIEW intent in the shadow package manager, so a
        // query for it finds both, in this order.
        for (String pkg : new String[]{"com.android.vending", "com.example.browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".ViewActivity";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
        }
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(message("marketurl", url));

        // getSavedIntent returns the intent that the PendingIntent wraps, so the tap can be
        // checked without sending it.
        Intent tap = shadowOf(postedNotification(app).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, tap.getAction());
        // The expected chooser targets the first app found through EXTRA_INTENT and lists one
        // targeted intent per remaining app in EXTRA_INITIAL_INTENTS. With two apps registered,
        // that means one first and one in the array.
        Intent first = tap.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.vending", first.getPackage());
        assertEquals(Uri.parse(url), first.getData());
        Parcelable[] others = tap.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.example.browser", ((Intent) others[0]).getPackage());
    }
}
