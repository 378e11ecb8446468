/*
 * Drives the app's start screens under Robolectric: the welcome screen with its agreement dialog
 * and sign-in buttons, and the projects screen with and without a saved project. Each test begins
 * from a reset of the shared test support and a cleared agreement flag, so it runs as a first
 * launch unless it stores PreferenceStore values before building the activity. Time moves forward
 * by stepping the main looper through idle, which lets the welcome screen's delayed work fire.
 * Started screens are not launched: tests read the started intent and check its target class and
 * extras.
 */
package com.cydalin.vlogit.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AgreementDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.cydalin.vlogit.JobTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start jobs through the real WSApplication: welcome screen, agreement, sign-in, projects screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        JobTestSupport.reset();
        // Clearing "agreement" is what makes the agreement dialog appear in tests that don't store
        // it themselves.
        PreferenceStore.setBoolean("agreement", false);
    }

    @After
    public void tearDown() {
        // The app's toasts are kept in a process-wide list: take them down while this test's windows still exist.
        FloatingToast.cancelAll();
    }

    /**
     * Steps the main looper in 250 ms slices, four per second, so posted and delayed tasks run in
     * time order. For example, idle(4) makes sixteen steps covering four seconds.
     */
    private static void idle(int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void firstRunAsksAgreementThenGuestOpensProjects() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After four seconds the agreement dialog should be up, with guest and Google sign-in
        // disabled until it is accepted.
        idle(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());
        View guest = activity.findViewById(R.id.text_guest);
        assertFalse(guest.isEnabled());
        assertFalse(activity.findViewById(R.id.other_google).isEnabled());

        // Accepting dismisses the dialog, stores "agreement" as true and enables the sign-in
        // buttons.
        dialog.findViewById(R.id.agreement_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(guest.isEnabled());
        assertTrue(activity.findViewById(R.id.other_google).isEnabled());
        assertTrue(PreferenceStore.getBoolean("agreement", false));

        guest.performClick();
        // The guest dialog's labels are crossed: its cancel button reads "guest_ok" and enters as guest.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // Entering as guest starts the projects screen and finishes the welcome screen.
        Intent next = nextStarted();
        assertEquals(ProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningTheAgreementLeaves() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(4);
        // Declining finishes the welcome screen without storing the agreement or starting any
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.agreement_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceStore.getBoolean("agreement", false));
        assertNull(nextStarted());
    }

    @Test
    public void signedInUserGoesStraightToProjects() {
        // A stored user name skips the dialog entirely. The check right after setup shows that the
        // jump to the projects screen waits for looper time, here two seconds.
        PreferenceStore.setString("user_name", "alice");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(nextStarted());
        idle(2);
        assertEquals(ProjectActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signInButtonsOpenTheLoginScreenWithTheirId() {
        PreferenceStore.setBoolean("agreement", true);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(4);
        // The array order sets the expected "loginId" extra: register 0, login 1, Facebook 2,
        // Google 3, Twitter 4.
        int[] buttons = {R.id.text_register, R.id.text_login, R.id.other_facebook, R.id.other_google, R.id.other_twitter};
        for (int loginId = 0; loginId < buttons.length; loginId++) {
            View button = activity.findViewById(buttons[loginId]);
            // Only the login button is exempt from the enabled check. Every click must start the
            // login screen for a result, carrying its own id.
            assertTrue(button.isEnabled() || buttons[loginId] == R.id.text_login);
            button.performClick();
            Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(InnerLoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(loginId, next.getIntExtra("loginId", -1));
        }
    }

    @Test
    public void signInWithTheNetworkOffSaysSoAndOpensNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager reports a disconnected Wi-Fi network as the active one,
        // so the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        PreferenceStore.setBoolean("agreement", true);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(4);
        // With the agreement already stored the buttons are usable after four seconds. Here a
        // click must only raise the error message and start nothing.
        activity.findViewById(R.id.other_facebook).performClick();
        assertNull(nextStarted());

        String message = activity.getString(R.string.common_net_error);
        boolean shown = false;
        // The message is looked for among the views added to the activity's window manager, as a
        // TextView whose text equals the network error string.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            shown |= view instanceof TextView && message.contentEquals(((TextView) view).getText());
        }
        assertTrue("toast " + message + " not shown", shown);
    }

    @Test
    public void projectsScreenShowsTheEmptyViewWithoutProjects() {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        idle(1);
        // With no saved project folder the empty view shows and the list holds nothing else.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_project).getVisibility());
        RecyclerView list = activity.findViewById(R.id.splash_project_recycler);
        // Only the trailing placeholder card.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void projectsScreenListsASavedProjectFolder() {
        String dir = StorageUtils.createProjectDir();
        // Saving an empty NLEProject into a new project folder writes Project.xml, which is what
        // the projects screen lists.
        assertTrue(new NLEProject().save(dir));
        assertTrue(new File(dir, "Project.xml").exists());

        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        idle(1);
        assertEquals(View.GONE, activity.findViewById(R.id.no_project).getVisibility());
        RecyclerView list = activity.findViewById(R.id.splash_project_recycler);
        // Two items: the saved project at position 0 with view type 0, then the placeholder card.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        // The list creates no child views until it is measured and laid out, so getChildAt needs
        // this first.
        JobTestSupport.layout(list, 1080, 1920);
        TextView clips = list.getChildAt(0).findViewById(R.id.project_clip_count_text);
        // An empty project shows a clip count of zero.
        assertEquals(activity.getString(R.string.project_clip_count, 0), clips.getText().toString());
    }
}
