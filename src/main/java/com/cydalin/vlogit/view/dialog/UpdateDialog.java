/*
 * Shows an update notice: a version line, an HTML message rendered in a WebView, and OK and cancel
 * buttons. OK opens the update's link in an external viewer; either button then reports 1 or 0
 * through an AlertDialog.AlertListener, or dismisses the dialog when no listener is set. On focus
 * the layout is limited to half the display height, and when the dialog stops the WebView is
 * destroyed and the update info dropped.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.ResourceInfo2;
import com.cydalin.vlogit.util.DeviceUtils;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Button cancelButton;
    private Button okButton;
    private WebView messageView;
    private TextView versionView;
    private Context context;
    private ResourceInfo2 updateInfo;

    private AlertDialog.AlertListener listener;
    
    public UpdateDialog(Context context, int themeResId, ResourceInfo2 updateInfo) {
        super(context, themeResId);
        this.context = context;
        // updateInfo must be non-null and assigned before initViews, which reads its id.
        this.updateInfo = updateInfo;
        initViews();
        setCanceledOnTouchOutside(true);
        
    }

    private void initViews() {
        setContentView(R.layout.dialog_update);
        okButton = (Button) findViewById(R.id.dialog_butn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.dialog_butn_cancel);
        cancelButton.setOnClickListener(this);
        messageView = (WebView) findViewById(R.id.dialog_message);
        WebSettings webSettings = messageView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        versionView = (TextView) findViewById(R.id.version);
        
        // Without an id the version line keeps the text from the layout.
        if (updateInfo.getId() != null) {
            versionView.setText(getContext().getResources().getString(R.string.app_name) + " " + updateInfo.getId()); 
        }
    }
    
    // limits the dialog to half of the display height
    private void resizeWindow() {
        
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.dialog_root);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        if (rootLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
            // For a 2000 px tall display the root gets 1000 px minus 10 dp while its parent below
            // gets the full 1000 px, leaving a 10 dp gap inside the parent.
            params.height = (int) ((double) display.getHeight() * 0.5) - DeviceUtils.dpToPx(getContext(), 10);
            rootLayout.setLayoutParams(params);
        }
        RelativeLayout relativeParent = (RelativeLayout) findViewById(R.id.dialog_root_parent);
        if (relativeParent != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)relativeParent.getLayoutParams();
            params.height = (int) ((double) display.getHeight() * 0.5);
            relativeParent.setLayoutParams(params);
        }

       
    }

    @Override
    public void onClick(View v) {
        // Defaults to 1, so OK reports 1 even when there is no link to open; only cancel sets 0.
        int choice = 1;
        switch (v.getId()) {
            case R.id.dialog_butn_ok:
                if (updateInfo.getUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateInfo.getUrl()));//Url Link
                    context.startActivity(intent);
                }
                break;
            case R.id.dialog_butn_cancel:
                choice = 0;
                break;
        }
        // With a listener the dialog stays open and the listener must close it; without one either
        // button dismisses it.
        if (listener != null) {
            listener.onChoice(choice);
        } else {
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateInfo = null;
        // The WebView is destroyed and cleared here, so loadMessage only works before the dialog
        // stops.
        messageView.destroy();
        messageView = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            resizeWindow();
        }
        super.onWindowFocusChanged(hasFocus);

    }

    public void loadMessage(String s) {
        // The HTML is read as UTF-8, matching the default encoding set in initViews, with a null
        // base URL and about:blank as the history URL.
        messageView.loadDataWithBaseURL(null, s, "text/html", "UTF-8", "about:blank");
    }
    
    
}
