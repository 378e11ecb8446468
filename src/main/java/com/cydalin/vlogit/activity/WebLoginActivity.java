/*
 * Runs a web sign-in for a chosen sharing platform inside a WebView. initData picks the platform
 * from the shareId extra and loads the authorize URL. LoginWebViewClient watches each page start
 * for the platform's redirect URI, parses it on a worker thread through the ShareManager, and
 * posts message 2050 to the handler, which clears the WebView and finishes with RESULT_OK.
 * onDestroy releases the session and nulls the handler so that late worker results are dropped.
 */
package com.cydalin.vlogit.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.http.ShareManager;

public class WebLoginActivity extends BaseActivity implements Handler.Callback {
    private ImageView backImage;
    private ProgressBar progressBar;
    private Handler handler;
    private WebView webView;

    private ShareManager loginSession;

    /**
     * @see Handler.Callback#handleMessage(Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Reached only from the worker thread after the redirect was handled; arg1 is not read
            // here.
            case 2050: {
                if (webView == null) {
                    break;
                }
                webView.clearHistory();
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * @see BaseActivity#initData()
     */
    @Override
    protected void initData() {
        int shareId = getIntent().getIntExtra("shareId", ShareManager.FACEBOOK);
        loginSession = new ShareManager(this);
        loginSession.selectPlatform(shareId);
        handler = new Handler(this);
        webView.setWebViewClient(new LoginWebViewClient());
        // The client is set before the first load so that onPageStarted sees every page, including
        // the redirect.
        webView.loadUrl(loginSession.getAuthorizeUrl());
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * @see BaseActivity#initViews()
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_web_login);
        webView = (WebView) findViewById(R.id.web_login_webview);
        backImage = (ImageView) findViewById(R.id.web_login_back_image);
        progressBar = (ProgressBar) findViewById(R.id.web_login_progress);
    }

    /**
     * @see BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (loginSession != null) {
            loginSession.release();
            loginSession = null;
        }
        if (webView != null) {
            webView.clearHistory();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView = null;
        }
        if (handler != null) {
            // Dropping queued messages and nulling the field turns a pending or late 2050 result
            // into a no-op after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and leaves the activity only when there is none.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After the redirect the WebView is made invisible, so the progress bar stays visible
            // until the result message finishes the activity.
            if (webView != null && webView.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // XXX 判断登录结果
            if (loginSession != null && url.startsWith(loginSession.getRedirectUri())) {
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.setVisibility(View.INVISIBLE);
                // Copied into a local so the worker keeps its reference even if onDestroy nulls
                // loginSession in the meantime.
                final ShareManager session = loginSession;
                new Thread() {
                    @Override
                    public void run() {
                        Bundle bundle = new HttpHelper().parseUrl(url);
                        // The boolean from handleResult is passed on as arg1, 1 or 0.
                        int result = session.handleResult(bundle) ? 1 : 0;
                        // handler is null once onDestroy has run; a message sent late is ignored.
                        Handler h = handler;
                        if (h != null) {
                            Message message = h.obtainMessage();
                            message.what = 2050;
                            message.arg1 = result;
                            h.sendMessage(message);
                        }
                    }
                }.start();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // -1: no primary error recorded
            if (error.getPrimaryError() == -1) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }
}
