/*
 * A themed confirm dialog with an optional title, a message and OK and cancel buttons that report
 * 1 or 0 through a listener. The setters change texts, hide the cancel button with its divider, or
 * reveal the title; they rely on initViews having found the views in the constructor. When focus
 * is gained the window width is taken from the root layout and its height is summed from the
 * title, the button bar, the wrapped message lines and fixed dp spacings. The buttons do not
 * dismiss the dialog.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

public class AlertDialog extends Dialog implements View.OnClickListener{

    private TextView cancelButton;
    private TextView okButton;
    private TextView messageView;
    private RelativeLayout rootLayout;
    private View splitView;

    private View titleLayout;
    private TextView titleView;
    private View bottomLayout;

    private AlertListener listener;

    /**
     * Converted once from 8 dp and 12 dp and added into the window height computed in
     * resizeWindow.
     */
    private int smallSpacing;
    private int largeSpacing;

    public AlertDialog(Context context) {
        this(context, R.style.DialogStyle);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);
        smallSpacing = DeviceUtils.dpToPx(context, 8);
        largeSpacing = DeviceUtils.dpToPx(context, 12);
        initViews();
    }

    private void initViews(){
        setContentView(R.layout.dialog_alert);
        rootLayout = findViewById(R.id.dialog_layout);
        okButton = rootLayout.findViewById(R.id.dialog_ok);
        titleView = rootLayout.findViewById(R.id.text_title);
        bottomLayout = rootLayout.findViewById(R.id.dialog_bottom_layout);
        titleLayout = rootLayout.findViewById(R.id.title_layout);
        cancelButton = rootLayout.findViewById(R.id.dialog_cancel);
        messageView = rootLayout.findViewById(R.id.dialog_text);
        splitView = rootLayout.findViewById(R.id.dialog_split);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setListener(AlertListener listener){
        this.listener = listener;
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    public void setMessageRes(int resId){
        messageView.setText(resId);
    }

    public void setOkText(int resId){
        okButton.setText(resId);
    }

    public void setCancelText(int resId){
        cancelButton.setText(resId);
    }

    /**
     * Only the cancel button and its divider go; OK stays, so the dialog keeps one way to answer.
     */
    public void hideButtons(){
        splitView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    public void showTitle(int titleRes){
        titleLayout.setVisibility(View.VISIBLE);
        titleView.setText(titleRes);
    }

    @Override
    public void onClick(View v) {
        // Cancel reports 0 and OK reports 1; other ids are ignored.
        switch (v.getId()) {
            case R.id.dialog_cancel:
                if (listener != null) {
                    listener.onChoice(0);
                }
            break;
            case R.id.dialog_ok:
                if (listener != null) {
                    listener.onChoice(1);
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

    // sizes the window to the title, the wrapped message text and the button bar
    private void resizeWindow(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        int bottomLayoutHeight;
        if (titleLayout.getVisibility() == View.VISIBLE){
       
            // Example: with smallSpacing 16, largeSpacing 24, a 60 px title and a 100 px button
            // bar this gives 60 + 100 + 24 + 16 = 200; without the title it would be 140.
            bottomLayoutHeight = titleLayout.getHeight() + bottomLayout.getHeight() + largeSpacing + smallSpacing;
        }
        else{
            bottomLayoutHeight = bottomLayout.getHeight() + largeSpacing + smallSpacing;
        }
        // The line count is only known after layout, which is why sizing waits for focus; 3 lines
        // of 40 px plus 10 + 10 padding and a 16 spacing give 156, so the window above would be
        // 356 px high.
        int textHeight = (messageView.getLineHeight() * messageView.getLineCount()) + messageView.getPaddingTop() + messageView.getPaddingBottom() + smallSpacing;
        // The message is set to start alignment on every resize.
        messageView.setGravity(Gravity.START);
        lp.width =  rootLayout.getWidth();
        lp.height = textHeight + bottomLayoutHeight;
        dialogWindow.setAttributes(lp);
    }


    public interface AlertListener{

        public void onChoice(int choice);
    }
}
