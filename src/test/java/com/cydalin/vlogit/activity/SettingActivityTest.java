/*
 * Robolectric tests for the settings screen. They cover the account row, the displayed setting
 * values, the image-motion switch, sign-out, the update check and the rows that open other
 * screens. setUp puts the account into a guest state. Each test writes the preferences it needs
 * before calling open(), which builds a fresh SettingActivity and idles the main looper so the
 * screen shows those values. The update tests start a StubServer on a temporary folder; tearDown
 * stops it and clears the ServerOverride system property. Rows that lead elsewhere are checked
 * through the intents that the Robolectric activity shadow records.
 */
package com.cydalin.vlogit.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import app.network.ServerOverride;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEInterface;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set only by checkUpdate; it stays null in other tests, so tearDown has nothing to stop
     * there.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // PreferenceStore and FloatingToast keep process-wide state that outlives one test's application.
        FloatingToast.cancelAll();
        // The baseline is the name Guest, an empty user id and motion off; the sign-out test
        // expects the name to return to Guest.
        PreferenceStore.setString("user_name", "Guest");
        PreferenceStore.setString("user_id", "");
        PreferenceStore.setBoolean("photo_motion", false);
    }

    @After
    public void tearDown() {
        // Toasts are cancelled afterwards as well, so the no-update toast cannot outlive its test.
        FloatingToast.cancelAll();
        if (server != null) {
            server.stop();
        }
        // Cleared whether or not this test started a server.
        System.clearProperty(ServerOverride.PROPERTY);
    }

    private static SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets posted work finish so the views already hold their values when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SettingActivity activity, int id) {
        // Casts the view to TextView, so an id naming any other kind of view throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccountAndCurrentValues() {
        SettingActivity guest = open();
        // A guest sees the guest_name string, not the stored Guest preference.
        assertEquals(guest.getString(R.string.guest_name), text(guest, R.id.account_name));

        PreferenceStore.setString("user_name", "alice");
        // Durations are stored as whole numbers: 3,000,000 shows as 3.0 seconds and 2,000,000 as
        // 2.0, a factor of one million.
        PreferenceStore.setInt("photo_duration", 3_000_000);
        PreferenceStore.setInt("transition_duration", 2_000_000);
        // 640X360 shows as "Low (640*360) " with a trailing space, and Black shows as the
        // background_blank string.
        PreferenceStore.setString("video_resolution", "640X360");
        PreferenceStore.setString("background", "Black");
        PreferenceStore.setBoolean("photo_motion", true);
        SettingActivity activity = open();

        assertEquals("alice", text(activity, R.id.account_name));
        assertEquals(activity.getString(R.string.setting_logout), text(activity, R.id.account_sign));
        assertEquals(activity.getString(R.string.seconds, 3.0), text(activity, R.id.photo_duration_name));
        assertEquals(activity.getString(R.string.seconds, 2.0), text(activity, R.id.transition_duration_name));
        assertEquals("Low (640*360) ", text(activity, R.id.video_resolution_name));
        assertEquals(activity.getString(R.string.background_blank), text(activity, R.id.background_name));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.photo_motion_check)).isChecked());
    }

    @Test
    public void imageMotionSwitchesOnAndOff() {
        SwitchCompat motion = open().findViewById(R.id.photo_motion_check);

        // Each click flips the switch, and both the stored preference and NLEInterface's motion
        // flag must follow it.
        motion.performClick();
        assertTrue(PreferenceStore.getBoolean("photo_motion", false));
        assertTrue(NLEInterface.isImageMotion());

        motion.performClick();
        // The default here is true, so a false result proves that false was stored rather than
        // that the key is missing.
        assertFalse(PreferenceStore.getBoolean("photo_motion", true));
        assertFalse(NLEInterface.isImageMotion());
    }

    @Test
    public void signOutAfterConfirmingRestoresGuest() {
        PreferenceStore.setString("user_name", "alice");
        PreferenceStore.setString("user_id", "42");
        // A signed-in user with Full HD set; after sign-out the resolution falls back to 1280X720,
        // shown as "HD (1280*720) ".
        PreferenceStore.setString("video_resolution", "1920X1080");
        SettingActivity activity = open();

        activity.findViewById(R.id.account_sign_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_ok).performClick();

        assertFalse(confirm.isShowing());
        assertFalse(SettingActivity.isLoggedIn());
        assertEquals("Guest", PreferenceStore.getString("user_name", ""));
        assertEquals("1280X720", PreferenceStore.getString("video_resolution", ""));
        assertEquals(activity.getString(R.string.guest_name), text(activity, R.id.account_name));
        assertEquals(activity.getString(R.string.setting_login), text(activity, R.id.account_sign));
        assertEquals("HD (1280*720) ", text(activity, R.id.video_resolution_name));
    }

    /** Starts the stub server offering versionCode, taps check for update and waits for the answer. */
    private SettingActivity checkUpdate(int versionCodeAboveCurrent) throws Exception {
        // newFolder fails if the folder already exists, so checkUpdate can run only once per test.
        File app = temp.newFolder("app");
        SettingActivity activity = open();
        // The served version_code is the installed code plus the offset: an offset of 1 offers a
        // newer version, and 0 offers the same one.
        String props = "version_code=" + (DeviceUtils.getVersionCode(activity) + versionCodeAboveCurrent)
                + "\nversion_name=9.9\nchange_log.us=Faster export\n";
        Files.write(new File(app, "app.properties").toPath(), props.getBytes("UTF-8"));
        Files.write(new File(app, "vlogit.apk").toPath(), "apk".getBytes("UTF-8"));
        // The server starts after the screen is open but before the tap that queries it.
        server = JobTestSupport.startServer(temp.getRoot());

        activity.findViewById(R.id.check_update_layout).performClick();
        // The dialog shown right after the tap is the loading dialog. The loop waits up to 20
        // seconds for it to close, idling the main looper so that the server's answer is handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        long end = System.currentTimeMillis() + 20000;
        while (loading.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
        return activity;
    }

    @Test
    public void checkForUpdateShowsUpdateDialogForNewerVersion() throws Exception {
        SettingActivity activity = checkUpdate(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        // The version line is the app_name string, a space, and the served version_name 9.9.
        assertEquals(activity.getString(R.string.app_name) + " 9.9",
                ((TextView) dialog.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void checkForUpdateShowsLatestMessageForSameVersion() throws Exception {
        SettingActivity activity = checkUpdate(0);

        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // The toast is taken to be the view most recently added to the window manager; cancelling
        // toasts in setUp keeps older toasts out of that list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View toast = windows.get(windows.size() - 1);
        assertEquals(activity.getString(R.string.no_update), ((TextView) toast).getText().toString());
    }

    /** Taps the row and checks it asked InnerLoginActivity for request 10 with the given loginId. */
    private static void assertLoginStarted(SettingActivity activity, int row, int loginId) {
        activity.findViewById(row).performClick();
        // Records both the intent and the request code of a startActivityForResult call.
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InnerLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
        // -1 as the default makes a missing loginId extra fail the check.
        assertEquals(loginId, started.intent.getIntExtra("loginId", -1));
    }

    @Test
    public void videoResolutionAsksGuestToSignInButOpensEditorForUser() {
        SettingActivity guest = open();
        guest.findViewById(R.id.video_resolution_layout).performClick();
        // A guest tapping resolution gets a prompt, and no activity starts until OK is pressed.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(guest).getNextStartedActivity());
        prompt.findViewById(R.id.dialog_ok).performClick();
        assertFalse(prompt.isShowing());
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(InnerLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login opened from this prompt carries loginId 1, the same id as the guest sign-in
        // row.
        assertEquals(1, login.getIntExtra("loginId", -1));

        PreferenceStore.setString("user_name", "alice");
        SettingActivity user = open();
        user.findViewById(R.id.video_resolution_layout).performClick();
        // A signed-in user goes straight to SettingEditActivity with intentFlag 2 and sees no
        // prompt.
        Intent edit = shadowOf(user).getNextStartedActivity();
        assertEquals(SettingEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("intentFlag", -1));
    }

    @Test
    public void guestSignInRowOpensLogin() {
        assertLoginStarted(open(), R.id.account_sign_layout, 1);
    }

    @Test
    public void rateFeedbackTermsAndPrivacyRowsOpenTheirTargets() {
        SettingActivity activity = open();
        activity.findViewById(R.id.rate_star_layout).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store page for the app's package id through a market URI.
        assertEquals("market://details?id=com.cydalin.vlogit", rate.getDataString());

        // Feedback, terms and privacy each open InnerLoginActivity for request 10, with loginIds
        // 5, 6 and 7, even for a guest.
        assertLoginStarted(activity, R.id.feedback_layout, 5);
        assertLoginStarted(activity, R.id.terms_use_layout, 6);
        assertLoginStarted(activity, R.id.privacy_policy_layout, 7);
    }
}
