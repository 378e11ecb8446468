/*
 * Shows an animated loading spinner with a message, tied to the activity it was created with. show
 * and dismiss are guarded so calls made around the activity's lifecycle do not fail, and on focus
 * the window is sized to the measured root view.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;

/**
 * A loading spinner that only shows while its activity is not finishing.
 */
public class LoadingDialog extends Dialog {

    private View rootView;
    private TextView messageView;

    private Activity activity;

    public LoadingDialog(Context context) {
        super(context, R.style.DialogLoading);

        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        activity = (Activity)context;

        initViews();

    }



    private void resizeWindow(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = rootView.getWidth();
        lp.height = rootView.getHeight();
        dialogWindow.setAttributes(lp);
    }

    protected void initViews(){
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.progress_notice);
        rootView = findViewById(R.id.root_layout);
        ImageView loading = findViewById(R.id.progress);
        loading.setImageResource(R.drawable.loading_animation);
        AnimationDrawable ad = (AnimationDrawable) loading.getDrawable();
        // The frame animation starts at construction, before the dialog is shown, so it is already
        // running when the dialog appears.
        ad.start();
    }
    @Override
    public void dismiss(){

        try{
            // Dismiss still runs while the activity is finishing. Exceptions from
            // dismissing are printed, not rethrown.
            if (activity != null) {
                // Checking isShowing skips a dialog that was never shown or is already closed.
                if (isShowing()) {
                    super.dismiss();
                }
        }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The root view's size is only known after layout, so the window is resized when focus
            // arrives.
            resizeWindow();
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public void show(){

        if (activity != null && !activity.isFinishing()) {

            super.show();
        }
    }

    public void setMessage(int resId){
        messageView.setText(resId);
    }


}
