/*
 * Shows the clips picked on the album screen as a horizontal strip and lets the user drag one onto
 * a delete bar to remove it. The constructor wires a RecyclerView, a SelectedMediaAdapter over the
 * selectedMedia list and a DragController. Long-clicking an item starts a drag, and touches reach
 * the controller only through handleTouch, so the activity must forward them. While dragging, the
 * callback tracks whether the pointer is inside the delete area, and a release there removes the
 * item. addMedia and removeMedia keep the list, the adapter notifications and the empty text and
 * next button visibility in step, and release drops every reference.
 */
package com.cydalin.vlogit.editor;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.adapter.SelectedMediaAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.drag.DragCallback;
import com.cydalin.vlogit.drag.DragController;
import com.cydalin.vlogit.drag.ItemHolder;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumSelectedPanel implements ItemListener {
	
	private AlbumActivity activity;
	private RecyclerView recyclerView;
	private SelectedMediaAdapter adapter;
	private DragController touchHelper;
	private TextView emptyText;
	private ImageView nextButton;
	private View deleteBar;
	private View deleteZone;
	private View deleteText;
	private int deleteZoneWidth;
	private int deleteZoneHeight;
	
	private List<MediaClip> selectedMedia;

	public AlbumSelectedPanel(AlbumActivity activity,RelativeLayout layout){		
		deleteBar = activity.getDeleteLayout();
		deleteZone = deleteBar.findViewById(R.id.delete_virtual_view);
		// The hit area spans the full screen width and a fixed 60 dp height from the delete bar's
		// top-left corner; onDragMoved uses these values, not the bar's measured size.
		deleteZoneWidth = DeviceUtils.getScreenWidth(activity);
		deleteZoneHeight = DeviceUtils.dpToPx(activity, 60);
		deleteText = deleteBar.findViewById(R.id.delete_text_view);				
		
		//RecyclerView
		recyclerView = (RecyclerView) layout.findViewById(R.id.album_selected_recycler);
		emptyText = (TextView) layout.findViewById(R.id.album_selected_text);
		nextButton = (ImageView) layout.findViewById(R.id.album_next_image);
		
		this.activity = activity;
		
		//设置一个线性布局管理器
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		// With no item animator, inserts, removals and range changes are applied without
		// animation.
		recyclerView.setItemAnimator(null);
		
		//创建一个空的list
		selectedMedia = new ArrayList<MediaClip>();
		
		//创建适配器，并且设置
		adapter = new SelectedMediaAdapter(this.activity, selectedMedia);
		recyclerView.setAdapter(adapter);
		// The panel receives the adapter's clicks, and a long click is what starts a drag.
		adapter.setListener(this);
		
		//创建触摸助手
		setupTouchHelper();		
	}
	
	private void setupTouchHelper() {
		touchHelper = new DragController(recyclerView);
		touchHelper.setShowBox(true);
		touchHelper.setCallback(new DragCallback() {
			// Shared by onDragMoved and restoreItemView, so the last move before release decides
			// whether the item is deleted.
			private boolean inDeleteZone = false;

			@Override
			public void onItemSwapped(int oldPosition, int newPosition) {

			}

			@Override
			public void onDragMoved(float x, float y) {
				int[] deleteLocation = new int[2];
				// x and y are compared directly with the bar's screen position. Example: with the
				// bar at (0, 1700) and a zone height of 180 px, y = 1750 is inside and y = 1900 is
				// outside. The bounds are strict, so a point exactly on an edge counts as outside.
				deleteBar.getLocationOnScreen(deleteLocation);
				if (x > deleteLocation[0]
						&& x < deleteLocation[0] + deleteZoneWidth
						&& y > deleteLocation[1]
						&& y < deleteLocation[1] + deleteZoneHeight) {
					deleteZone.setVisibility(View.VISIBLE);
					deleteText.setSelected(true);
					inDeleteZone = true;
				} else {
					inDeleteZone = false;
					deleteZone.setVisibility(View.GONE);
					deleteText.setSelected(false);
				}
			}

			@Override
			public void onDragStarted() {
				deleteBar.setVisibility(View.VISIBLE);
				deleteBar.bringToFront();
			}

			@Override
			public void restoreItemView(RecyclerView recyclerView,
					int fromPosition, int position) {
				super.restoreItemView(recyclerView, fromPosition, position);
				// stopDragAnimated gets the flag before it is reset below.
				touchHelper.stopDragAnimated(inDeleteZone);
				if (inDeleteZone) {
					inDeleteZone = false;
					deleteZone.setVisibility(View.GONE);
					deleteText.setSelected(false);
					// The index passed as position, not fromPosition, is the one removed from the
					// list.
					removeMedia(position);
				}
				// The bar is hidden on every release, whether or not the drop landed in the zone.
				deleteBar.setVisibility(View.GONE);
			}
		});
	}
	
	public void addMedia(MediaClip mediaClip) {
		selectedMedia.add(mediaClip);
		// Only the new last row is announced; on an empty list that row is index 0.
		adapter.notifyItemInserted(selectedMedia.size() - 1);
		if (selectedMedia.size() > 0) {
			emptyText.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setClickable(true);
		}
		// Scrolls to the end so the clip just added is visible.
		recyclerView.getLayoutManager().scrollToPosition(selectedMedia.size()-1);
	}
	
	public List<MediaClip> getSelectedMedia(){
		// Returns the list the adapter shows, not a copy; changes made through it bypass the
		// adapter notifications.
		return selectedMedia;
	}
	
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// refresh only restores the empty state; showing the next button is left to addMedia.
		if (selectedMedia.size() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
		}
	}
	
	public void removeMedia(int index) {
		selectedMedia.remove(index);
		adapter.notifyItemRemoved(index);
		// Rows after the removed one shift down by one and are rebound so their positions stay
		// current. Example: removing index 2 from five items leaves four, so rows 2 and 3 are
		// rebound.
		adapter.notifyItemRangeChanged(index, selectedMedia.size()
				- index);
		if (selectedMedia.size() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
		}
	}

	public boolean handleTouch(MotionEvent event) {
		// Returns the controller's result, so the caller can tell whether the event was consumed.
		return touchHelper.onTouchEvent(event);
	}

	@Override
	public void onItemClick(View itemView, int position) {
		
	}

	@Override
	public void onItemLongClick(View itemView, int position) {
		RecyclerView.ViewHolder viewHolder = recyclerView
				.getChildViewHolder(itemView);
		// Only ItemHolder rows can be dragged; a long press on any other holder does nothing.
		if (viewHolder instanceof ItemHolder) {
			startDrag((ItemHolder) viewHolder);
		}
	}
	
	public void startDrag(ItemHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}
	
	public void release(){
		//释放拖拽助手
		if(touchHelper != null){
			touchHelper.release();
			touchHelper = null;
		}
		
		//recycler要移除布局管理器和适配器
		if(recyclerView != null){
			// The layout manager and adapter are detached before the adapter's data is cleared.
			recyclerView.setLayoutManager(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		
		//移除数据
		if(adapter != null){
			adapter.clear();
			adapter = null;
		}
		
		if (touchHelper != null) {
			touchHelper.release();
		}
		
		activity = null;
		emptyText = null;
		nextButton = null;		
		selectedMedia = null;
	}
}
