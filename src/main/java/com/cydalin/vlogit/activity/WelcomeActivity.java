/*
 * Launch screen that sends a signed-in user straight to ProjectActivity or, for the Guest user,
 * plays a looping background video, animates the logo and fades in the login choices. initData
 * posts delayed handler messages that drive the sequence: 256 after 1500 ms picks between the two
 * paths, 258 fades in the buttons 500 ms into the intro animation, and 257 hides the still preview
 * image once the video starts. The buttons stay disabled until the usage agreement has been
 * accepted, either earlier or through the dialog shown when the logo animation ends. Version data
 * and pending in-app purchases are handled on background threads.
 */
package com.cydalin.vlogit.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.CountedItem;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.CollectionUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.dialog.AgreementDialog;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.database.DatabaseManager;
import app.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Created in initData and nulled in onDestroy; callbacks that may run late check it for null
     * before posting.
     */
    private Handler handler; // android异步操作类

    private TextureView backgroundTexture; // 视频播放界面
    private MediaPlayer mediaPlayer; // 多媒体播放类
    private ImageView logoImage;
    private View middleLayout;
    private TextView registerText; //  注册功能
    private ImageView facebookButton; // 脸书 登录按钮
    private ImageView twitterButton; // Twitter 按钮
    private ImageView googleButton; // google

    private TextView guestText; // 未登录状态
    private LinearLayout loginLayout; // "Continue with email" 布局
    /**
     * Guards the fade-in in message 258 so that it runs at most once per intro animation.
     */
    private boolean buttonsShown; // 登录按钮是否已显示
    /**
     * Set in onPause so that onResume restarts the video only after a pause; the first start comes
     * from the surface texture listener.
     */
    private boolean pendingResume;
    /**
     * Wraps the TextureView's SurfaceTexture for the player and is released in onPause along with
     * the player.
     */
    private Surface previewSurface;

    private ImageView brandLogo; // 品牌 logo
    private ImageView previewImage; // 视频预览图
    /**
     * Created only for a guest who has not accepted the agreement; otherwise it stays null and is
     * never shown.
     */
    private AgreementDialog agreementDialog = null; // 使用协议展示框

    /**
     * On a worker thread, fetches the in-app purchases from BillingManager and acknowledges each
     * one. The response is ignored, and an empty list ends the thread at once.
     */
    private void queryAndConsumePurchases() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchaseList = BillingManager.getInstance().getPurchases("inapp");
                if (CollectionUtils.isEmpty(purchaseList)) return;
                for (Purchase purchase : purchaseList) {
                    BillingManager.getInstance().acknowledgePurchase2(purchase, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds a new player on each call. It reads the video from a raw resource of this package and
     * draws into a new Surface over the TextureView's texture, so the texture must already be
     * available. Preparation is asynchronous: playback starts in onPrepared, which then posts 257
     * to hide the preview image. Any exception is swallowed and leaves no video.
     */
    private void startPreviewPlayback() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://"
                    + getPackageName() + "/2131623936"));
            previewSurface = new Surface(backgroundTexture.getSurfaceTexture());
            mediaPlayer.setSurface(previewSurface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    if (handler != null) {
                        handler.sendEmptyMessage(257);
                    }
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception ignored) {
        }
    }

    /**
     * Video starts when the TextureView's texture becomes available. This listener is installed
     * only for the Guest user, so signed-in users never start the player here.
     */
    private void setupTextureListener() {
        backgroundTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                startPreviewPlayback();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView that this code releases the texture
                // itself, which the line above does.
                surface.release();
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Shrinks the logo to 80% and lifts it by half the screen height less 120 dp over 1500 ms. For
     * example, if the screen is 1920 px high and 120 dp comes to 360 px, the logo rises 960 - 360
     * = 600 px. The brand logo fades out at the same time, and 258 is posted to fade in the login
     * choices after 500 ms.
     */
    private void playIntroAnimation() {
        buttonsShown = false;
        int deltaY = DeviceUtils.getScreenHeight(this) / 2
                - DeviceUtils.dpToPx(this, 120);
        PropertyValuesHolder pvhx = PropertyValuesHolder.ofFloat("scaleX",
                1f, 0.8f);
        PropertyValuesHolder pvhy = PropertyValuesHolder.ofFloat("scaleY",
                1f, 0.8f);
        PropertyValuesHolder pvy = PropertyValuesHolder.ofFloat(
                "translationY", 0, -deltaY);
        ObjectAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(logoImage, pvhx, pvhy, pvy)
                .setDuration(1500);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The agreement dialog appears only after the logo has settled, and not while the
                // activity is finishing.
                if (agreementDialog != null && !isFinishing()) {
                    agreementDialog.show();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        animator.start();
        // 品牌 logo 淡出
        animateAlpha(brandLogo, 1f, 0f);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(258, 500);
        }
    }

    /**
     * Finishing here means back from ProjectActivity does not return to this screen.
     */
    private void openProjectActivity() {
        startActivity(new Intent(this, ProjectActivity.class));
        finish();
    }

    /**
     * On a worker thread, downloads the current version list as a JSON array of objects with id,
     * name and version and stores them through DatabaseManager. A JSONException on any element
     * aborts the whole update, so the database is written only when every element parsed.
     */
    private void fetchVersionInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = new HttpHelper().get("http://update.example/public/index.php?_url=/vlogit/currentVersion", null);
                List<CountedItem> list = new ArrayList<CountedItem>();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CountedItem appVersion = new CountedItem();
                        appVersion.ignoreLevel(jsonObject.getInt("id"));
                        appVersion.setName(jsonObject.getString("name"));
                        appVersion.setCount(jsonObject.getInt("version"));
                        list.add(appVersion);
                    }
                    DatabaseManager.getInstance().updateVersions(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * @see Handler.Callback#handleMessage(Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            //首页功能处理方式(initData设置)
            case 256: {

                // A user_name other than Guest, which is also the default when the name is unset,
                // means someone is signed in.
                if ("Guest".equals(PreferenceStore.getString(
                        "user_name", "Guest"))) {
                    playIntroAnimation();
                } else {
                    openProjectActivity();
                }
                break;
            }
            //视频预览图隐藏
            case 257: {
                previewImage.setVisibility(View.GONE);
                break;
            }
            case 258: {
                synchronized (this) {
                    if (!buttonsShown) {
                        buttonsShown = true;
                        animateAlpha(middleLayout, 0f, 1f);
                        animateAlpha(registerText, 0f, 1f);
                        // Without an accepted agreement the buttons stay disabled here; the
                        // agreement dialog's result enables them instead.
                        if (PreferenceStore.getBoolean(
                                "agreement", false)) {
                            setButtonsEnabled(true);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * @see BaseActivity#initData()
     */
    @Override
    protected void initData() {
        // Disabling also zeroes the alpha of the middle layout and the register text, so they stay
        // invisible until the 258 fade.
        setButtonsEnabled(false);
        handler = new Handler(this);
        // The base onCreate calls initViews before initData, so the views these messages touch
        // already exist.
        handler.sendEmptyMessageDelayed(256,
                1500L);
        StorageUtils.scanMediaFile(getApplicationContext(), Environment
                .getExternalStorageDirectory().getPath());
        if ("Guest".equals(PreferenceStore.getString(
                "user_name", "Guest"))) {

            setupTextureListener();
            if (!PreferenceStore.getBoolean("agreement",
                    false)) {
                agreementDialog = new AgreementDialog(this);
                agreementDialog
                        .setListener(new AgreementDialog.AgreementListener() {

                            @Override
                            public void onResult(boolean agreed) {
                                // The buttons are enabled for either answer; declining finishes
                                // the activity, and so does cancelling the dialog below.
                                setButtonsEnabled(true);
                                if (agreed) {
                                    PreferenceStore
                                            .setBoolean(
                                                    "agreement",
                                                    true);
                                    agreementDialog.dismiss();
                                } else {
                                    finish();
                                }
                            }
                        });
                agreementDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }
        fetchVersionInfo();
        // Both background tasks run for guests and signed-in users alike.
        queryAndConsumePurchases();
    }

    /**
     * @see BaseActivity#bindListeners()
     */
    @Override
    protected void bindListeners() {
        registerText.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        guestText.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
    }

    /**
     * @see BaseActivity#initViews()
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_welcome);
        backgroundTexture = (TextureView) findViewById(R.id.texture_background);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        previewImage.setVisibility(View.GONE);
        logoImage = (ImageView) findViewById(R.id.vlogit_logo);
        middleLayout = findViewById(R.id.middle_layout);
        registerText = (TextView) findViewById(R.id.text_register);
        facebookButton = (ImageView) findViewById(R.id.other_facebook);
        twitterButton = (ImageView) findViewById(R.id.other_twitter);
        googleButton = (ImageView) findViewById(R.id.other_google);
        guestText = (TextView) findViewById(R.id.text_guest);
        loginLayout = (LinearLayout) findViewById(R.id.text_login);
        brandLogo = (ImageView) findViewById(R.id.logo_cydalin);
    }

    /**
     * @see BaseActivity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every startLoginIfOnline call in onClick passes 1 as its last argument, matching the
        // requestCode checked here. A successful return with a signed-in user skips the welcome
        // screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (!PreferenceStore.getString("user_name",
                        "Guest").equals(
                        "Guest")) {
                    openProjectActivity();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 注册
            case R.id.text_register: {
                FlurryAnalytics.logEvent("Home", "signup");
                AppUtils.startLoginIfOnline(this,
                        0, 1);
                break;
            }
            // 登陆（Facebook）
            case R.id.other_facebook: {
                FlurryAnalytics.logEvent("Home", "login with facebook");
                AppUtils.startLoginIfOnline(this,
                        2, 1);
                break;
            }
            // 登陆（Google）
            case R.id.other_google: {
                FlurryAnalytics.logEvent("Home", "login with google");
                AppUtils.startLoginIfOnline(this, 3,
                        1);
                break;
            }
            // 登陆（Twitter）
            case R.id.other_twitter: {
                FlurryAnalytics.logEvent("Home", "login with twitter");
                AppUtils.startLoginIfOnline(this,
                        4, 1);
                break;
            }
            // 未登录
            case R.id.text_guest: {
                FlurryAnalytics.logEvent("Home", "explore as guest");
                final AlertDialog alertDialog = new AlertDialog(this);
                alertDialog.setMessageRes(R.string.guest_desc);
                alertDialog.showTitle(R.string.login_dialog_title);
                alertDialog.setCancelText(R.string.guest_ok);
                alertDialog.setOkText(R.string.common_cancel);
                alertDialog.setListener(new AlertDialog.AlertListener() {

                    @Override
                    public void onChoice(int which) {
                        // Choice 1 only dismisses the dialog; any other choice continues as guest
                        // into ProjectActivity.
                        if (which == 1) {
                            alertDialog.dismiss();
                        } else {
                            alertDialog.dismiss();
                            openProjectActivity();
                        }

                    }
                });
                alertDialog.show();
                break;
            }
            // 正常登录
            case R.id.text_login: {
                FlurryAnalytics.logEvent("Home", "continue with email");
                AppUtils.startLoginIfOnline(this, 1,
                        1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * @see BaseActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance brought to the front of an existing task finishes at once. The base onCreate
        // has already run the init hooks, so onDestroy is what removes their delayed messages.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    /**
     * @see BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removes pending 256 and 258 messages so they cannot drive navigation or animation
            // after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The still preview image covers the TextureView while the player is released.
        previewImage.setVisibility(View.VISIBLE);
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states, for example after a
                // failed setup; release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        pendingResume = true;
    }

    @Override
    protected void onResume() {
        if (pendingResume) {
            // If the texture is not available yet, the surface listener starts playback when it
            // appears.
            if (backgroundTexture.isAvailable()) {
                startPreviewPlayback();
                previewImage.setVisibility(View.GONE);
            }
            pendingResume = false;
        }
        super.onResume();
    }

    /**
     * loginLayout is not part of this toggle. Enabling does not restore alpha; the fade in 258
     * does that.
     */
    private void setButtonsEnabled(boolean enabled) {
        registerText.setEnabled(enabled);
        facebookButton.setEnabled(enabled);
        twitterButton.setEnabled(enabled);
        googleButton.setEnabled(enabled);
        guestText.setEnabled(enabled);
        if (!enabled) {
            middleLayout.setAlpha(0f);
            registerText.setAlpha(0f);
        }
    }

    /**
     * Fades over 1500 ms, the same length as the logo animation.
     */
    private void animateAlpha(View target, float startValue, float endValue) {
        ObjectAnimator
                .ofPropertyValuesHolder(target,
                        PropertyValuesHolder.ofFloat("alpha", startValue,
                                endValue)).setDuration(1500).start();
    }

}
