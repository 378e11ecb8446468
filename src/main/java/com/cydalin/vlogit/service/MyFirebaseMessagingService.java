/*
 * Turns each incoming Firebase message into a system notification. The data map picks what a tap
 * opens, and the optional notification part supplies the title and body. The chosen Intent is
 * wrapped in a one-shot PendingIntent. createUrlIntent turns a URL into a chooser over the apps
 * that can view it.
 */
package com.cydalin.vlogit.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService{
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String fromMessage = "From: " + remoteMessage.getFrom();
        String bodyMessage = "Notification Message Body: " + (remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody() : null);

        // Data-only messages carry no notification part, so this is null and the title and body
        // set below are null.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        showNotification(remoteMessage.getData(), notification);
    }

    /**
     * Picks the tap target from the data payload. "marketurl" wins over "storeurl". With no data,
     * or neither key, WelcomeActivity is started at once (in a new task, as a service has none)
     * and also becomes the tap target.
     */
    private void showNotification(Map<String, String> data , RemoteMessage.Notification notification) {
        Intent intent = null;
        if (data != null) {
            // A key that is present with a null or empty value still reaches createUrlIntent,
            // which then returns a WelcomeActivity intent.
            if (data.containsKey("marketurl")){
                intent = createUrlIntent(this, data.get("marketurl"));
            } else if (data.containsKey("storeurl")) {
                String storeurl = data.get("storeurl");
                try {
                    // The value must be a JSON object with "Id" and "Type" fields. Malformed text
                    // or a missing key throws JSONException, which is caught and printed here.
                    JSONObject object = new JSONObject(storeurl);
                    String storeId = object.getString("Id");
                    String storeType = object.getString("Type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                intent = new Intent(this, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Nothing is posted when no Intent was chosen above.
        if (intent == null) {
            return;
        }
        // FLAG_ONE_SHOT lets the PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification != null ? notification.getTitle() : null)
                .setContentText(notification != null ? notification.getBody() : null)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every notification uses id 0, so each new message replaces the one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private Intent createUrlIntent(Context ctx, String url) {
        Intent startIntent = null;
        if (url != null && !"".equals(url)) {
            startIntent = new Intent(Intent.ACTION_VIEW);
            startIntent.setData(Uri.parse(url));
            PackageManager pm = ctx.getPackageManager();
            // MATCH_DEFAULT_ONLY lists only activities that accept the default category, which are
            // the ones that can take a plain ACTION_VIEW launch.
            List<ResolveInfo> resInfos = pm.queryIntentActivities(startIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            // With no match, the implicit ACTION_VIEW intent built above is returned unchanged.
            if (resInfos.size() > 0) {
                // Builds one explicit copy of the view intent per resolving package.
                List<Intent> startIntents = new ArrayList<Intent>();
                for (ResolveInfo resInfo : resInfos) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage(resInfo.activityInfo.packageName);
                    startIntents.add(intent);
                }

                // The first copy becomes the chooser's target and the rest are offered as extra
                // choices. For example, packages A, B, C give target A with B and C as initial
                // intents.
                Intent chooser = Intent.createChooser(startIntents.remove(0),
                        ctx.getString(R.string.app_name));
                if (chooser != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            startIntents.toArray(new Parcelable[0]));
                    // A service has no task of its own, so the chooser must start a new one.
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent = chooser;
                }
            }
        } else {
            startIntent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TOP closes any activities above an existing WelcomeActivity in its task, so it
            // returns to the top.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return startIntent;
    }
}
