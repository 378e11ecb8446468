/*
 * Stand-in for shizhefei ViewPagerIndicator 1.1.x (com.shizhefei, not served by any registry):
 * fragment.LazyFragment, a support Fragment that builds its view only when it is first shown.
 * onCreateView returns an empty frame; onCreateViewLazy fills it (setContentView) at once when
 * the fragment is visible, or else once a pager makes it visible (setUserVisibleHint(true)).
 * onDestroyViewLazy follows when that view goes.
 */
package com.shizhefei.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LazyFragment extends Fragment {
    private LayoutInflater inflater;
    private FrameLayout layout;
    private View contentView;
    private Bundle savedInstanceState;
    private boolean created;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.savedInstanceState = savedInstanceState;
        layout = new FrameLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (getUserVisibleHint()) {
            createLazy();
        }
        return layout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && layout != null && !created) {
            createLazy();
        }
    }

    private void createLazy() {
        created = true;
        onCreateViewLazy(savedInstanceState);
    }

    /**
     * Builds the view, with setContentView.
     */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    /**
     * The view built by onCreateViewLazy is going.
     */
    protected void onDestroyViewLazy() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (created) {
            onDestroyViewLazy();
        }
        created = false;
        layout = null;
        contentView = null;
        inflater = null;
    }

    public void setContentView(int layoutResID) {
        layout.removeAllViews();
        contentView = inflater.inflate(layoutResID, layout, false);
        layout.addView(contentView);
    }

    /**
     * Null before the view is built.
     */
    public View findViewById(int id) {
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
}
