/*
 * Shows a file path in a fixed-size centered dialog with one button whose meaning depends on its
 * label. The caller sets the path and button text, then handles actions from the listener: 2 or 3
 * from the button, and 3 whenever the dialog is cancelled, after the framework's cancel has run.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

public class FindDialog extends Dialog implements View.OnClickListener{

    private TextView pathView;
    private TextView okButton;
    
    private FindListener listener;
    private Context context;
    
    private boolean notifyOnCancel = true;


    public FindDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
        initViews();
    }

    private void resizeWindow(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The size is fixed at 252 by 130 dp, converted for the device, instead of being measured
        // from the content.
        lp.width = DeviceUtils.dpToPx(context, 252);
        lp.height = DeviceUtils.dpToPx(context, 130);
        dialogWindow.setAttributes(lp);
    }

    public void setListener(FindListener listener){
        this.listener = listener;
        // Registering a listener turns notification on cancel back on.
        notifyOnCancel = true;
        
    
        
    }

   
    @Override
    public void cancel(){
        super.cancel();
        // super.cancel runs first, so the listener sees an already cancelled dialog; code 3
        // matches the button's cancel action.
        if (listener != null && notifyOnCancel) {
            listener.onAction(3, this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.progress_ok:
                if (listener != null) {
                    // the button doubles as "cancel" or "run in background" depending on its label
                    if (okButton.getText().toString().equals(context.getResources().getString(R.string.common_cancel))) {
                        listener.onAction(3, this);
                    } else {
                        listener.onAction(2, this);
                    }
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
    
    public void setOkText(int resId){
        okButton.setText(resId);
    }
    
    protected void initViews(){
        setContentView(R.layout.dialog_find);
        View rootLayout = findViewById(R.id.dialog_root_layout);
        pathView = findViewById(R.id.file_path);
        okButton = findViewById(R.id.progress_ok);
        View splitView = findViewById(R.id.dialog_split);
        okButton.setOnClickListener(this);
        
    
    }
    
  

    public void setFilePath(String path){
        pathView.setText(path);
    }
    
    public interface FindListener{
        
        public void onAction(int which, Dialog dialog);
    }
    
}
