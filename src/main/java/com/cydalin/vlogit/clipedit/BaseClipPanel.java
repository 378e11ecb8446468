/*
 * Holds the activity, the edited MediaClip and an inflated root view for one clip-editing panel.
 * initialize runs findViews, loadData and bindListeners in that order, so views exist when data
 * loads and listeners attach only after the initial values are set. release drops the activity and
 * clip references.
 */
package com.cydalin.vlogit.clipedit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.data.MediaClip;

/**
 * Base for one clip-editing panel. The constructor only inflates the view, and subclasses must
 * call initialize before use.
 */
public abstract class BaseClipPanel {

    protected ClipEditActivity activity;
    protected MediaClip clipData;

    private View rootView;

    public BaseClipPanel(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        this.activity = activity;
        this.clipData = clip;
        // Inflated with attachToRoot false, so the view is not added to container here; the caller
        // has to place getRootView itself.
        rootView = LayoutInflater.from(activity).inflate(layoutId, container, false);
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    protected abstract void loadData();

    public abstract void confirm();

    protected abstract void findViews();

    protected abstract void bindListeners();

    public void release() {
        activity = null;
        clipData = null;
    }

    public View getRootView() {
        return rootView;
    }

    public void initialize() {
        findViews();
        loadData();
        bindListeners();
    }

    public abstract void revert();
}
