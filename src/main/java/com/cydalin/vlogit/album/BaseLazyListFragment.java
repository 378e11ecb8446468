/*
 * Base for lazily built list pages that load their data off the main thread. onCreateViewLazy
 * binds the shared views, starts the spinner and creates the handler, then calls setupViews before
 * startLoading, so a subclass's adapter exists before loadData runs on a LoadThread. The thread
 * reports EVENT_FETCH_COMPLETE or EVENT_FETCH_FAILED to handleMessage through the handler field,
 * which is guarded by the fragment's own lock and cleared when the view is destroyed.
 */
package com.cydalin.vlogit.album;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.shizhefei.fragment.LazyFragment;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.util.DeviceUtils;

public abstract class BaseLazyListFragment extends LazyFragment
		implements Handler.Callback, ItemListener {
	/**
	 * Subclasses that post their own messages must use other codes.
	 */
	protected static final int EVENT_FETCH_COMPLETE = 256;
	protected static final int EVENT_FETCH_FAILED = 257;

	protected ItemSelectListener listener;
	protected ImageView progressView;
	protected int index;
	protected Handler handler;
	protected LoadThread loadThread;
	protected RecyclerView recyclerView;
	protected View emptyLayout;
	protected ImageView emptyIcon;
	protected TextView messageText;
	/**
	 * Read only in onCreateViewLazy, so set it before the view is built; it adds 70dp of bottom
	 * padding to the list.
	 */
	protected boolean hasBottomPadding = false;

	public void setItemSelectListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	public void setHasBottomPadding(boolean hasBottomPadding) {
		this.hasBottomPadding = hasBottomPadding;
	}

	/**
	 * Each call starts a new thread, so a page whose view is built again loads again.
	 */
	protected void startLoading() {
		loadThread = new LoadThread();
		loadThread.start();
	}

	@Override
	protected void onCreateViewLazy(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_album_child_show);

		recyclerView = (RecyclerView) findViewById(R.id.fragment_recycler);
		if (hasBottomPadding) {
			recyclerView.setPadding(0, 0, 0, DeviceUtils.dpToPx(getApplicationContext(), 70));
		}

		// With no item animator, notifyItemChanged redraws a row in place without a change
		// animation.
		recyclerView.setItemAnimator(null);

		emptyLayout = findViewById(R.id.no_resource_layout);
		emptyIcon = (ImageView) findViewById(R.id.no_resource_icon);
		messageText = (TextView) findViewById(R.id.fragment_text);
		progressView = (ImageView) findViewById(R.id.fragment_progress);
		progressView.setImageResource(R.drawable.loading_animation);
		// The cast requires loading_animation to be an AnimationDrawable.
		final AnimationDrawable drawable = (AnimationDrawable) progressView.getDrawable();
		drawable.start();

		// Bound to the creating thread's Looper, so handleMessage runs on the UI thread and may
		// touch views.
		handler = new Handler(this);

		progressView.setVisibility(View.VISIBLE);
		setupViews();
		startLoading();
	}

	@Override
	protected void onDestroyViewLazy() {
		super.onDestroyViewLazy();

		// A null handler makes LoadThread skip posting after the view is gone, and pending
		// messages are dropped. The listener stays, because a pager may build this view again.
		synchronized (this) {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}
	}

	protected abstract boolean loadData();

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Needs the views from onCreateViewLazy; before that, recyclerView is null.
	 */
	public void setLoading(boolean loading) {
		if (loading) {
			recyclerView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Handles nothing here; subclasses override this to react to the fetch events.
		return false;
	}

	/**
	 * A tap on a page item selects it; a long press previews it.
	 */
	public interface ItemSelectListener {
		void onItemSelected(Object item);
		void onItemPreview(Object item);
	}

	protected class LoadThread extends Thread {
		@Override
		public void run() {
			if (loadData()) {
				// Uses the same lock as onDestroyViewLazy, so a message is either sent before the
				// handler is cleared, and then removed with the rest, or not sent at all.
				synchronized (BaseLazyListFragment.this) {
					if (handler != null) {
						handler.sendEmptyMessage(EVENT_FETCH_COMPLETE);
					}
				}
			} else {
				synchronized (BaseLazyListFragment.this) {
					if (handler != null) {
						handler.sendEmptyMessage(EVENT_FETCH_FAILED);
					}
				}
			}
		}
	}

	protected abstract void setupViews();
}
