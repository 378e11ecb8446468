/*
 * Shows either a one-field sign-in form or a web page, chosen once in initData from the loginId
 * extra. On the form path, the trimmed text and a provider mapped from the same id go to
 * SignInService.signIn; the returned id is saved in PreferenceStore and the activity finishes.
 * initData uses the views looked up in initViews, so initViews must run first.
 */
package com.cydalin.vlogit.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.view.FloatingToast;

import signin.SignInService;

/**
 * Account screen opened with the int extra "loginId". 0 sign-up, 1 e-mail, 2 Facebook, 3 Google
 * and 4 Twitter show the sign-in form; 5 feedback, 6 terms of use, 7 privacy policy and 8 desktop
 * version show that page. A successful sign-in stores user_name and user_id and returns RESULT_OK;
 * going back returns RESULT_CANCELED.
 */
public class InnerLoginActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImage;
    private TextView titleText;
    private View formLayout;
    private EditText accountEdit;
    private TextView loginButton;
    private WebView webView;

    /**
     * Set in initData from the extra and read again by signIn to pick the provider.
     */
    private int loginId;

    /**
     * The result comes back to this activity's onActivityResult with the given request code.
     */
    public static void start(Activity activity, int loginId, int requestCode) {
        Intent intent = new Intent(activity, InnerLoginActivity.class);
        intent.putExtra("loginId", loginId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result comes back to the fragment's onActivityResult.
     */
    public static void start(Fragment fragment, int loginId, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), InnerLoginActivity.class);
        intent.putExtra("loginId", loginId);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Sign-up and e-mail sign in the same e-mail account, so both give the same user id.
     */
    private static String getProvider(int loginId) {
        // Ids 0 and 1, the page ids 5 to 8 and any unknown id all fall to the e-mail provider.
        switch (loginId) {
            case 2:
                return SignInService.PROVIDER_FACEBOOK;
            case 3:
                return SignInService.PROVIDER_GOOGLE;
            case 4:
                return SignInService.PROVIDER_TWITTER;
            default:
                return SignInService.PROVIDER_EMAIL;
        }
    }

    /**
     * Same fallback: 1 and any id outside 0 to 4 get the e-mail title.
     */
    private static int getTitleRes(int loginId) {
        switch (loginId) {
            case 0:
                return R.string.sign_up;
            case 2:
                return R.string.facebook;
            case 3:
                return R.string.google;
            case 4:
                return R.string.twitter;
            default:
                return R.string.email;
        }
    }

    /**
     * Null for the sign-in ids 0 to 4.
     */
    private static String getPageUrl(int loginId) {
        // Any id outside 5 to 8, including an unknown one, yields null, which initData takes as
        // the sign-in form.
        switch (loginId) {
            case 5:
                return "https://www.vendor.example/feedback.html";
            case 6:
                return "https://www.vendor.example/company/end-user-license-agreement.html";
            case 7:
                return "https://www.vendor.example/privacy.html";
            case 8:
                return "https://www.vendor.example/desktop.html";
            default:
                return null;
        }
    }

    /**
     * An empty name or e-mail keeps the screen open with a notice.
     */
    private void signIn() {
        // Trimmed so that an input of only spaces becomes empty.
        String account = accountEdit.getText().toString().trim();
        String userId = SignInService.signIn(getProvider(loginId), account);
        // Any null id keeps the screen open with the empty-account notice, whatever made the
        // service return null.
        if (userId == null) {
            FloatingToast.makeTextFromResource(this, R.string.login_account_empty, 2000).show();
            return;
        }
        PreferenceStore.setString("user_name", account);
        PreferenceStore.setString("user_id", userId);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_inner_login);
        backImage = (ImageView) findViewById(R.id.inner_login_back_image);
        titleText = (TextView) findViewById(R.id.inner_login_title);
        formLayout = findViewById(R.id.inner_login_form);
        accountEdit = (EditText) findViewById(R.id.inner_login_account);
        loginButton = (TextView) findViewById(R.id.inner_login_button);
        webView = (WebView) findViewById(R.id.inner_login_webview);
    }

    @Override
    protected void initData() {
        // A missing extra gives 1, the e-mail form.
        loginId = getIntent().getIntExtra("loginId", 1);
        // Set first so that finishing through the back image or the system back key reports a
        // cancel, unless signIn replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        String pageUrl = getPageUrl(loginId);
        if (pageUrl != null) {
            formLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // A WebViewClient keeps link taps inside this WebView rather than handing the URL to
            // another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(pageUrl);
        } else {
            webView.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
            // An unknown id, for example 9, also lands here and gets the e-mail title.
            titleText.setText(getTitleRes(loginId));
        }
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two views bound in bindListeners reach this method; any other id is ignored.
        switch (v.getId()) {
            case R.id.inner_login_back_image:
                finish();
                break;
            case R.id.inner_login_button:
                signIn();
                break;
            default:
                break;
        }
    }
}
