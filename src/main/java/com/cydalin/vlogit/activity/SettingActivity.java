/*
 * Shows the settings screen and keeps its labels in step with values held in PreferenceStore.
 * initViews finds every row and label, initData fills the account name, motion switch and version,
 * bindListeners sends every row click to onClick, and onResume rereads durations, resolution and
 * background into their labels. Durations, resolution and background are edited in
 * SettingEditActivity, chosen by an "intentFlag" extra of 0 to 3. Login state is judged by the
 * stored user_name differing from "Guest". The update check hands the handler to UpdateChecker,
 * and handleMessage reacts to the found, none and failed codes; initViews must run before the
 * other setup methods, which use the views it finds.
 */
package com.cydalin.vlogit.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.ResourceInfo2;
import com.cydalin.vlogit.editor.UpdateChecker;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.view.dialog.LoadingDialog;
import com.cydalin.vlogit.view.dialog.UpdateDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    private ImageView backImage;
    private SwitchCompat photoMotionSwitch;

    private View accountLayout;
    private View accountSignLayout;

    private View photoDurationLayout;
    private View transitionDurationLayout;
    private View videoResolutionLayout;
    private View backgroundLayout;
    private View checkUpdateLayout;
    private View rateStarLayout;
    private View feedbackLayout;
    private View termsUseLayout;
    private View privacyPolicyLayout;
    private View desktopLayout;
    private View mobileLayout;

    private TextView photoDurationName;
    private TextView transitionDurationName;
    private TextView videoResolutionName;
    private TextView backgroundName;

    private TextView accountName;
    private TextView accountSign;
    private TextView versionText;

    /**
     * Built only when handleMessage receives an update-found message, and dismissed in onDestroy
     * if still showing.
     */
    private UpdateDialog updateDialog;
    /**
     * A new dialog is made on each check-update click and dismissed by whichever of the three
     * result codes handleMessage receives.
     */
    private LoadingDialog loadingDialog;
    private UpdateChecker updateChecker;
    /**
     * Created in initViews with this activity as its callback, so messages sent to it run
     * handleMessage on the thread that created it; onDestroy clears its queue and nulls it.
     */
    private Handler handler;

    /**
     * Every login launch uses request code 10, and the loginId argument travels only as the
     * "loginId" extra. onActivityResult therefore cannot tell which row started it. Nothing is
     * launched without a network; a 2000 ms toast is shown instead.
     */
    private void startLoginActivity(int loginId) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            Intent toLogIn = new Intent(this, InnerLoginActivity.class);
            toLogIn.putExtra("loginId", loginId);
            startActivityForResult(toLogIn, 10);
        } else {
            FloatingToast.makeTextFromResource(this, R.string.common_net_error,
                    2000).show();
        }
    }

    /**
     * Any non-empty stored user_id counts as logged in, and logout in onClick writes an empty
     * user_id, so it returns false afterwards. The rest of this class decides login state from
     * user_name instead.
     */
    public static boolean isLoggedIn() {
        String userId = PreferenceStore.getString("user_id", "");
        return !userId.isEmpty();
    }

    /**
     * Durations are stored as integers and divided by 1,000,000 for the seconds label, so the
     * defaults 5,000,000 and 1,000,000 show as 5 and 1 seconds. Called from onResume and after
     * logout, so values saved in SettingEditActivity appear when this screen returns.
     */
    private void refreshSettingLabels() {
        int transitionDuration = PreferenceStore.getInt("transition_duration", 1_000_000);
        String transitionStr = getString(R.string.seconds, transitionDuration / 1_000_000d);
        transitionDurationName.setText(transitionStr);

        int imageDuration = PreferenceStore.getInt("photo_duration", 5_000_000);
        String durationStr = getString(R.string.seconds, imageDuration / 1_000_000d);
        photoDurationName.setText(durationStr);

        // Stored keys use an upper-case X. Any value other than the three listed, 1920X1080
        // included, falls to the FULL HD label; labels keep a trailing space, matching the option
        // strings in SettingEditActivity.
        String resolution = PreferenceStore.getString("video_resolution", "1280X720");
        if(resolution.equals("1280X720")){
            videoResolutionName.setText("HD (1280*720) ");
        }else if(resolution.equals("640X360")){
            videoResolutionName.setText("Low (640*360) ");
        }else if(resolution.equals("960X540")){
            videoResolutionName.setText("Medium (960*540) ");
        }else{
            videoResolutionName.setText("FULL HD (1920*1080) ");
        }

        // Only the exact string Blur picks the blur label; Black or any other value shows the
        // blank label.
        String background = PreferenceStore.getString("background", "Blur");
        if ("Blur".equals(background))
            backgroundName.setText(R.string.background_blur);
        else
            backgroundName.setText(R.string.background_blank);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 4128: { // update found
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                ResourceInfo2 info = (ResourceInfo2) msg.obj;
                // The dialog is built even while the activity is finishing, but shown only when it
                // is not, so nothing appears on a closing screen.
                updateDialog = new UpdateDialog(this, R.style.DialogLoading, info);
                if (!isFinishing()) {
                    updateDialog.loadMessage(info.getName());
                    // Any dismissal of the dialog stores the current date, formatted yyyy-MM-dd in
                    // the device's default time zone, under check_update_time.
                    updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            PreferenceStore.setString("check_update_time",
                                    new SimpleDateFormat("yyyy-MM-dd").format(
                                            new Date(System.currentTimeMillis())).toString());
                        }
                    });
                    updateDialog.show();
                }
                break;
            }
            case 4129: { // no update available
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                FloatingToast.makeTextFromResource(this, R.string.no_update,
                        2000).show();
                break;
            }
            case 4130: { // update check failed
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                FloatingToast.makeTextFromResource(this, R.string.common_net_error,
                        2000).show();
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    protected void initData() {
        boolean enabled = PreferenceStore.getBoolean("photo_motion", false);

        String name = PreferenceStore.getString("user_name", "Guest");
        if (!"Guest".equals(name)) {
            accountSign.setText(R.string.setting_logout);
            accountName.setText(name);
        } else {
            accountName.setText(R.string.guest_name);
        }
        // If bindListeners has already attached its listener, setChecked fires it on a state
        // change, which writes the same stored value back and passes it to
        // NLEConfig.setImageMotion.
        if (enabled) {
            photoMotionSwitch.setChecked(true);
        } else {
            photoMotionSwitch.setChecked(false);
        }

        versionText.setText(getString(R.string.version) + " " + DeviceUtils.getVersionName(this));
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        accountSignLayout.setOnClickListener(this);
        photoDurationLayout.setOnClickListener(this);
        transitionDurationLayout.setOnClickListener(this);
        videoResolutionLayout.setOnClickListener(this);
        backgroundLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        rateStarLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        termsUseLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        desktopLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        // Each toggle is applied to NLEConfig at once and stored under photo_motion, the key
        // initData reads.
        photoMotionSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                NLEConfig.setImageMotion(enable);
                PreferenceStore.setBoolean("photo_motion", enable);
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_setting);
        backImage = (ImageView) findViewById(R.id.setting_back_image);

        accountLayout = findViewById(R.id.account_layout);
        accountSignLayout = findViewById(R.id.account_sign_layout);
        accountName = (TextView) findViewById(R.id.account_name);
        accountSign = (TextView) findViewById(R.id.account_sign);

        photoDurationLayout = findViewById(R.id.photo_duration_layout);
        transitionDurationLayout = findViewById(R.id.transition_duration_layout);
        videoResolutionLayout = findViewById(R.id.video_resolution_layout);
        backgroundLayout = findViewById(R.id.background_layout);
        checkUpdateLayout = findViewById(R.id.check_update_layout);
        rateStarLayout = findViewById(R.id.rate_star_layout);
        feedbackLayout = findViewById(R.id.feedback_layout);
        termsUseLayout = findViewById(R.id.terms_use_layout);
        privacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        desktopLayout = findViewById(R.id.desktop_layout);
        versionText = (TextView) findViewById(R.id.version);
        mobileLayout = findViewById(R.id.mobile_layout);

        photoMotionSwitch = (SwitchCompat) findViewById(R.id.photo_motion_check);
        photoDurationName = (TextView) findViewById(R.id.photo_duration_name);
        transitionDurationName = (TextView) findViewById(R.id.transition_duration_name);
        videoResolutionName = (TextView) findViewById(R.id.video_resolution_name);
        backgroundName = (TextView) findViewById(R.id.background_name);
        handler = new Handler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 10 updates the account row, showing whatever user_name
        // is stored at that moment; every result also passes to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                String name = PreferenceStore.getString("user_name", "Guest");
                accountName.setText(name);
                accountSign.setText(R.string.setting_logout);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_sign_layout:
                // A guest starts login with id 1; anyone else gets a confirmation dialog first.
                if (PreferenceStore.getString("user_name", "Guest").equals("Guest")) {
                    startLoginActivity(1);
                } else {
                    AlertDialog alertDialog = new AlertDialog(this);
                    alertDialog.setMessageRes(R.string.setting_is_logout);
                    alertDialog.setListener(new AlertDialog.AlertListener() {
                        @Override
                        public void onChoice(int index) {
                            // Choice 1 logs out: name back to Guest, id and token emptied, token
                            // duration zeroed, and video_resolution reset to 1280X720, since the
                            // resolution editor below is open only to non-guests.
                            // refreshSettingLabels then redraws the resolution label.
                            if (index == 1) {
                                PreferenceStore.setString("user_name", "Guest");
                                PreferenceStore.setString("user_id", "");
                                PreferenceStore.setString("user_token", "");
                                PreferenceStore.setLong("user_token_duration", 0l);
                                PreferenceStore.setString("video_resolution", "1280X720");
                                accountName.setText(R.string.guest_name);
                                accountSign.setText(R.string.setting_login);
                                alertDialog.dismiss();
                                refreshSettingLabels();
                            } else {
                                alertDialog.dismiss();
                            }
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.setting_back_image:
                finish();
                break;
            // SettingEditActivity gets intentFlag 0 photo duration, 1 transition duration, 2
            // resolution, 3 background; changes show through onResume, not through a result
            // callback.
            case R.id.photo_duration_layout: {
                Intent it = new Intent(this, SettingEditActivity.class);
                it.putExtra("intentFlag", 0);
                startActivity(it);
                break;
            }
            case R.id.transition_duration_layout: {
                Intent it = new Intent(this, SettingEditActivity.class);
                it.putExtra("intentFlag", 1);
                startActivity(it);
                break;
            }
            case R.id.video_resolution_layout: {
                // Guests cannot open the resolution editor; the dialog offers login with id 1 and
                // starts it on choice 1.
                if (PreferenceStore.getString("user_name", "Guest").equals("Guest")) {
                    AlertDialog alertDialog = new AlertDialog(this);
                    alertDialog.setMessageRes(R.string.setting_login_desc);
                    alertDialog.setOkText(R.string.setting_login_name);
                    alertDialog.setListener(new AlertDialog.AlertListener() {
                        @Override
                        public void onChoice(int index) {
                            if (index == 1) {
                                startLoginActivity(1);
                                alertDialog.dismiss();
                            } else {
                                alertDialog.dismiss();
                            }
                        }
                    });
                    alertDialog.show();
                } else {
                    Intent it = new Intent(this, SettingEditActivity.class);
                    it.putExtra("intentFlag", 2);
                    startActivity(it);
                }
                break;
            }
            case R.id.background_layout: {
                Intent it = new Intent(this, SettingEditActivity.class);
                it.putExtra("intentFlag", 3);
                startActivity(it);
                break;
            }
            case R.id.check_update_layout:
                // Each click replaces loadingDialog and updateChecker with new instances; the
                // outcome returns to handleMessage as 4128, 4129 or 4130.
                loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                updateChecker = new UpdateChecker(this, handler);
                updateChecker.startCheck();
                break;
            case R.id.rate_star_layout:
                DeviceUtils.openUrlInApp(this, "market://details?id=com.cydalin.vlogit");
                break;
            case R.id.feedback_layout:
                // Feedback, terms, privacy and desktop rows all open InnerLoginActivity, told
                // apart only by loginId 5 to 8, and each needs a network.
                startLoginActivity(5);
                break;
            case R.id.terms_use_layout:
                startLoginActivity(6);
                break;
            case R.id.privacy_policy_layout:
                startLoginActivity(7);
                break;
            case R.id.desktop_layout:
                startLoginActivity(8);
                break;
            case R.id.mobile_layout:
                DeviceUtils.openUrlInApp(this, "market://details?id=com.cydalin.filmorago");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (updateDialog != null && updateDialog.isShowing()){
            updateDialog.dismiss();
        }
        updateDialog = null;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        refreshSettingLabels();
        super.onResume();
    }
}
