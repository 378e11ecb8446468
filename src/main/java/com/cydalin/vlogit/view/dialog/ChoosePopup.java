/*
 * Shows a full-screen popup with two options and a cancel entry, reporting the tapped one as index
 * 1, 2 or 3 to a listener. The constructor inflates and wires everything; showAnchoredTo records
 * an anchor and shows the popup centered, but only while the activity is alive. Tapping the
 * background or pressing back dismisses it, and dismissal clears the activity, anchor and
 * listener, so after it later show calls do nothing and item taps report nothing. Item taps do not
 * dismiss by themselves.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydalin.vlogit.R;

public class ChoosePopup implements View.OnClickListener{

    private PopupWindow popupWindow;

    private Activity activity;

    private ChooseListener listener;

    private View rootLayout;

    private TextView item1View;
    private TextView item2View;
    private TextView cancelView;
    private View itemLayout;

    private View anchorView;

    public ChoosePopup(Activity activity, ChooseListener listener){
        this.activity = activity;
        this.listener = listener;
        initViews();
    }

    private void initViews(){

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose, null);
        // The view must be focusable in touch mode to receive the back key in the key listener
        // below.
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        rootLayout = view.findViewById(R.id.root_layout);
        item1View = view.findViewById(R.id.item_1);
        item2View = view.findViewById(R.id.item_2);
        cancelView = view.findViewById(R.id.cancel);
        itemLayout = view.findViewById(R.id.item_layout);

        item1View.setOnClickListener(this);
        item2View.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // MATCH_PARENT in both directions makes the popup cover the screen, so the root layout
        // catches every tap outside the item area.
        popupWindow = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true); 
        popupWindow.setAnimationStyle(R.style.popup_window_anim_style);
        
        rootLayout.setOnClickListener(this);

        

        // close the popup on the back key
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                  
                    dismissPopup();
                    return true;
                }
                return false;
            }
        });

    }

    public void setItemTexts(int text1, int text2, int textCancel){
        item1View.setText(text1);
        item2View.setText(text2);
        cancelView.setText(textCancel);
    }

    public void showAtAnchor() {

        // Does nothing before an anchor is set, after dismissal cleared the activity, or while the
        // activity is finishing or destroyed, since its window can no longer host the popup.
        if (anchorView != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The anchor only supplies a window token; Gravity.CENTER with zero offsets centers
            // the popup on screen wherever the anchor sits.
            popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {

    
        switch (v.getId()){
            // A tap on the full-screen background counts as dismissal and notifies no one.
            case R.id.root_layout:

                dismissPopup();
                break;
            case R.id.item_1:
                if (listener != null) {
                    listener.onItemSelected(1);
                }
                break;
            case R.id.item_2:
                if (listener != null) {
                    listener.onItemSelected(2);
                }

                break;
            case R.id.cancel:
                if (listener != null) {
                    listener.onItemSelected(3);
                }
                break;
        }
    }

  
    public void showAnchoredTo(View anchor) {
        this.anchorView = anchor;


            showAtAnchor();
      
    }

    public void dismissPopup() {

        // The early return keeps a second call from replaying the animation and clearing the state
        // again.
        if (!popupWindow.isShowing()) {
           return;
        }
        Animation animationCollapse = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_exit);
        itemLayout.startAnimation(animationCollapse);
        popupWindow.dismiss();
        // Dropping these references ends the instance's use: later showAtAnchor calls fail its
        // null check and item taps find no listener.
        activity = null;
        anchorView = null;
        listener = null;
    }

    public interface ChooseListener{

        public void onItemSelected(int index);
    }
}
