/*
 * Hosts one clip editor at a time inside a panel with done and cancel buttons. show picks a
 * BaseClipPanel subclass by mode number, logs an analytics event, initializes the editor and
 * places its root view in the content layout with an enter animation. Done calls confirm and
 * cancel calls revert, and both then go through hide. hide notifies the listener, animates out,
 * empties the layout and releases the editor.
 */
package com.cydalin.vlogit.editor;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.clipedit.BaseClipPanel;
import com.cydalin.vlogit.clipedit.CropPanel;
import com.cydalin.vlogit.clipedit.SplitPanel;
import com.cydalin.vlogit.clipedit.TrimPanel;
import com.cydalin.vlogit.clipedit.TrimPanel2;
import com.cydalin.vlogit.clipedit.VolumePanel;

public class ClipEditPanel implements View.OnClickListener{

    private ViewGroup panelView;
    private ViewGroup contentLayout;
    private ClipEditActivity activity;
    private View doneButton;
    private View cancelButton;
    private BaseClipPanel editor;
    private MediaClip clip;
    /**
     * Backs isShowing; set in show and cleared in hide.
     */
    private boolean visible = false;

    private ClipEditListener listener;

    public void setListener(ClipEditListener listener) {
        this.listener = listener;
    }

    /**
     * onHidden runs at the start of hide, before the editor is released, so getEditor still
     * returns it during the callback.
     */
    public static interface ClipEditListener{
        public void onHidden();
    }    

    public ClipEditPanel(ClipEditActivity activity, ViewGroup panelView){
        this.activity = activity;
        this.panelView = panelView;
        contentLayout = (ViewGroup) panelView.findViewById(R.id.content_layout);

        bindButtons();      
    }

    private void bindButtons(){
        cancelButton = panelView.findViewById(R.id.clip_edit_cancel);
        cancelButton.setOnClickListener(this);
        
        doneButton = panelView.findViewById(R.id.clip_edit_done);
        doneButton.setOnClickListener(this);
    }
        
    
    public BaseClipPanel getEditor() {
        return editor;
    }

    public void hide() {
        visible = false;
        
        if (listener != null) {
            listener.onHidden();
        }
        
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_exit);
        panelView.startAnimation(anim);
        panelView.setVisibility(View.GONE);
        // The editor's views are detached before editor.release() runs.
        contentLayout.removeAllViews();     //release

        if(editor != null) {
            editor.release();
            // Cleared so getEditor returns null once the panel is hidden.
            editor = null;
        }

        clip = null;
    }
    
    public boolean isShowing() {
        return visible;
    }
    
    public void refreshEditor() {
        // Only the crop editor has a loading indicator to dismiss; for any other editor nothing
        // happens.
        if (editor instanceof CropPanel) {
            ((CropPanel)editor).dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.clip_edit_cancel:
            cancel();
            break;
        case R.id.clip_edit_done:
            if (editor != null) {
                // confirm applies the edit while the editor still exists; hide releases it right
                // after.
                editor.confirm();
            }
            hide();             
            break;      
        }
    }
    
    public void show(int mode, String modeName, MediaClip clip, int position){
        visible = true;
        panelView.setVisibility(View.VISIBLE);
        
        TextView nameTxt = (TextView) panelView.findViewById(R.id.clip_edit_name);
        nameTxt.setText(modeName);
        
        //设置当前的编辑的媒体数据
        this.clip = clip;
        
        // The same numbers label the tools in ToolMenu: 0 trim (TrimPanel2), 1 split, 3 crop, 6
        // volume and 8 duration (TrimPanel). The menu's other ids, 2, 4, 5 and 7, fall to default.
        switch(mode) {
            case 0:
                FlurryAnalytics.logEvent("clip_edit", "trim");
                editor = new TrimPanel2(activity, this.clip, R.layout.layout_edit_trim, contentLayout);
                break;
                
            case 1:
                FlurryAnalytics.logEvent("clip_edit", "split");
                editor = new SplitPanel(activity, this.clip, R.layout.layout_edit_split, contentLayout);
                break;
            
            case 3:
                FlurryAnalytics.logEvent("clip_edit", "crop");
                editor = new CropPanel(activity, this.clip, R.layout.layout_edit_crop, contentLayout);
                break;
                
            case 6:
                FlurryAnalytics.logEvent("clip_edit", "volume");
                editor = new VolumePanel(activity, this.clip, R.layout.layout_edit_volume, contentLayout);
                break;
                
            case 8:
                FlurryAnalytics.logEvent("clip_edit", "duration");
                editor = new TrimPanel(activity, this.clip, R.layout.layout_edit_duration, contentLayout);
                break;
                
            default:
                // An unknown mode hides the panel again and creates no editor.
                panelView.setVisibility(View.GONE);
                break;
        }
        
        if (editor != null) {
            // The editor is initialized before its root view is taken, and the layout is emptied
            // first so only this editor's view is shown.
            editor.initialize();
            contentLayout.removeAllViews();
            contentLayout.addView(editor.getRootView());
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_enter);               
            panelView.startAnimation(anim);
        }
    }
    
    public void cancel() {
        if (editor != null) {
            // revert undoes the editor's changes before hide releases it.
            editor.revert();
        }
        
        hide();
    }
}
