/*
 * Shows a horizontal progress bar with a percentage label and a cancel button, reporting
 * cancellation as action 3 to a listener. setPrefix sets the label's leading text, and setProgress
 * then writes prefix, number and percent sign while moving the bar. Both the button and a
 * framework cancel report 3; the button itself does not dismiss the dialog.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;

public class ProgressDialog extends Dialog implements View.OnClickListener{

    private ProgressBar progressBar;
    private TextView progressText;
    private TextView cancelButton;

    private View rootView;

    private ProgressListener listener;

    /**
     * Empty by default, so setProgress(42) shows "42%" until setPrefix is called.
     */
    private String prefix = "";
    
    private boolean notifyOnCancel = true;


    public ProgressDialog(Context context) {
        super(context, R.style.DialogStyle);
        initViews();
    }

    public void setListener(ProgressListener listener){
        this.listener = listener;
        notifyOnCancel = true;
    }

    public void setPrefix(int resId){
    
        // Kept as a String so setProgress can prepend it; until the first setProgress the label
        // shows the prefix alone.
        prefix = getContext().getResources().getString(resId);
        progressText.setText(resId);
    }
    
   
    @Override
    public void cancel(){
        super.cancel();
        // super.cancel runs before the listener is told, and setListener turns this notification
        // back on.
        if (listener != null && notifyOnCancel) {
            listener.onAction(3, this);
        }
    }
  

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.progress_cancel:
                if (listener != null) {
                    // Same code as a framework cancel, so the listener handles both alike and must
                    // dismiss the dialog it is passed.
                    listener.onAction(3, this);
                }
            break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            resizeWindow();
        }
        super.onWindowFocusChanged(hasFocus);
        
    }

    /**
     * Copies the root view's measured size onto the window once layout has run.
     */
    private void resizeWindow(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int dialogHeight = rootView.getHeight();

        lp.width = rootView.getWidth();
        lp.height = dialogHeight;
        dialogWindow.setAttributes(lp);
    }
    protected void initViews(){
        setContentView(R.layout.dialog_progress);
        rootView = findViewById(R.id.dialog_root_layout);
        progressBar = findViewById(R.id.progress_horizontal);
        cancelButton = findViewById(R.id.progress_cancel);
        progressText = findViewById(R.id.progress_notice);
        View splitView = findViewById(R.id.dialog_split);
        cancelButton.setOnClickListener(this);
    
    
    }

    public void setProgress(int progress){
        // With prefix "Saving " and 42 the label reads "Saving 42%"; the bar gets the same number,
        // measured against its own maximum.
        progressText.setText(prefix + progress +"%");
        progressBar.setProgress(progress);
    }

    public interface ProgressListener{
        
        public void onAction(int which, Dialog dialog);
    }
}
