/*
 * Fills a four-column grid with edit tool buttons and passes the tapped one to a
 * ToolSelectListener. setMode picks one of two tool sets, eight tools for mode 0 and five for any
 * other mode, and rebuilds the list when the mode differs from currentMode. Each tool is a
 * TextSpan used as a plain record: text holds the title, endIndex the tool id and startIndex the
 * drawable resource. reset clears the items and drops the context, view and listener.
 */
package com.cydalin.vlogit.editor;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.ClipEditAdapter;
import com.cydalin.vlogit.data.TextSpan;

import java.util.ArrayList;
import java.util.List;

public class ToolMenu implements ItemListener{

	private Context context;
	private int currentMode;
	/**
	 * The list given to the adapter; resetData refills it in place rather than replacing it.
	 */
	private List<TextSpan> items;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private ClipEditAdapter adapter;
	private ToolSelectListener listener;
	
	public interface ToolSelectListener {
		public void onToolSelected(TextSpan item);
	}
	
	public ToolMenu(Context context, RecyclerView recyclerView){
		this.context = context;
		this.recyclerView = recyclerView;
		items = new ArrayList<TextSpan>();
		// Four columns: eight tools fill two rows, and five tools fill one row plus one cell of a
		// second.
		layoutManager = new GridLayoutManager(context, 4);
		recyclerView.setLayoutManager(layoutManager);
		// -1 differs from every mode, so the first setMode call always builds the items.
		currentMode = -1;
		adapter = new ClipEditAdapter(context, items);
		recyclerView.setAdapter(adapter);
		adapter.setListener(this);
	}
	
	public void setListener(ToolSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onItemClick(View itemView, int position) {
		// position indexes items directly; the listener reads the tool id from the item's
		// endIndex.
		TextSpan item = items.get(position);
		if (listener != null) {
			listener.onToolSelected(item);
		}
	}

	@Override
	public void onItemLongClick(View itemView, int position) {
		
	}

	public void setMode(int mode) {
		if (currentMode != mode) {
			resetData(mode);
		}
	}
	
	public void reset() {
		currentMode = -1;
		listener = null;
		context = null;
		recyclerView = null;
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	
	private void resetData(int mode) {
		int[] drawables = null;
		String[] titles = null;
		int[] ids = null;
		Resources resources = context.getResources();
		if (mode == 0) {
			drawables = new int[]{R.drawable.main_trim_selector, 
					R.drawable.main_split_selector,
					R.drawable.main_snapshot_selector,
					R.drawable.main_crop_selector,
					R.drawable.main_rotate_selector,
					R.drawable.main_duplicate_selector,
					R.drawable.main_volume_selector,
					R.drawable.main_delete_selector
					};
			titles = new String[]{
					resources.getString(R.string.trim),
					resources.getString(R.string.split),
					resources.getString(R.string.snapshot),
					resources.getString(R.string.crop),
					resources.getString(R.string.rotate),
					resources.getString(R.string.duplicate),
					resources.getString(R.string.volume),
					resources.getString(R.string.delete)
			};
			// The arrays are parallel: ids[i] belongs with drawables[i] and titles[i], so all
			// three must keep the same length and order. Example: index 3 is crop with id 3.
			ids = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
			
		} else {
			drawables = new int[]{
					R.drawable.main_duration_selector,
					R.drawable.main_crop_selector,
					R.drawable.main_rotate_selector,
					R.drawable.main_duplicate_selector,
					R.drawable.main_delete_selector
					};
			titles = new String[]{
					resources.getString(R.string.clip_duration),
					resources.getString(R.string.crop),
					resources.getString(R.string.rotate),
					resources.getString(R.string.duplicate),
					resources.getString(R.string.delete)
			};
			// This set reuses ids 3, 4, 5 and 7 for crop, rotate, duplicate and delete and adds 8
			// for duration; here crop sits at index 1.
			ids = new int[] {8, 3, 4, 5, 7};
		}
		
		if (items != null) {
			items.clear();
		}
		
		for (int i = 0; i < drawables.length; i++) {
			TextSpan item = new TextSpan();
			item.setText(titles[i]);
			item.setEndIndex(ids[i]);
			// startIndex stores the drawable resource id, not a text position.
			item.setStartIndex(drawables[i]);
			items.add(item);
		}
		
		adapter.notifyDataSetChanged();
	}
}
