/*
 * Shows ClipGroup folders as a list or a grid and passes selections to the host activity.
 * newInstance stores the column count and media type in the arguments, and onCreate reads them
 * back. onCreateView then hands the folders given to setFolders, the media type and the host
 * listener to a FolderAdapter.
 */
package com.cydalin.vlogit.album;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.FolderAdapter;
import com.cydalin.vlogit.data.ClipGroup;

import java.util.ArrayList;

/**
 * A fragment representing a list of folders.
 * <p/>
 *
 * Activities containing this fragment may implement {@link FolderSelectListener}
 * to receive folder selections.
 */
public class FolderListFragment extends Fragment {
	RecyclerView recyclerView;

	private FolderSelectListener folderSelectListener;

	private int columnCount = 1;
	private ArrayList<ClipGroup> folders;
	private int viewType = 1;

	/**
	 * Arguments survive fragment recreation, but folders is not among them, so a recreated
	 * instance has none until setFolders is called again.
	 */
	public static FolderListFragment newInstance(int columns, int type) {
		FolderListFragment fragment = new FolderListFragment();
		Bundle args = new Bundle();
		args.putInt("count", columns);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that doesn't implement the interface leaves the listener null, and the adapter
		// receives it as null.
		if (context instanceof FolderSelectListener) {
			folderSelectListener = (FolderSelectListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			// getInt yields 0 for a missing key, and 0 columns still selects the linear layout.
			columnCount = args.getInt("count");
			viewType = args.getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_folder_list, container, false);
		final Context context = view.getContext();

		// The layout's root view must be a RecyclerView for this cast.
		recyclerView = (RecyclerView) view;
		// Example: a count of 1 or less gives a single vertical list; 3 gives a three-column grid.
		if (columnCount <= 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		} else {
			recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
		}
		DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		final Drawable divider = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.recycler_divider);
		itemDecoration.setDrawable(divider);
		recyclerView.addItemDecoration(itemDecoration);

		final FolderAdapter adapter = new FolderAdapter(folders, folderSelectListener);
		adapter.setMediaType(viewType);
		recyclerView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		folderSelectListener = null;
	}

	/**
	 * Only the reference is stored, and it takes effect when onCreateView builds the adapter, so
	 * call this before the view is created.
	 */
	public void setFolders(ArrayList<ClipGroup> folders) {
		this.folders = folders;
	}

	/**
	 * Listener for folder selection, implemented by the hosting activity.
	 */
	public interface FolderSelectListener {
		/**
		 * Notify folder selected
		 */
		void onFolderSelected(ClipGroup folder);
	}
}
