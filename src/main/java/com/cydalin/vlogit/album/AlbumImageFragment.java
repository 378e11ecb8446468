/*
 * Shows a four-column grid of images and reports taps and long presses to the item listener.
 * loadData fills images from the album at albumPath when that path exists, and otherwise from a
 * MediaStore query of all images, newest first. handleMessage then either refreshes the grid or
 * shows the empty state. The images list is guarded by its own lock together with the loaded flag,
 * because setImages may replace the contents while loading is still running, and once that happens
 * the loader adds nothing more.
 */
package com.cydalin.vlogit.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.AlbumActivity;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.ClipGroup;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.MediaLoader;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumImageFragment extends BaseLazyListFragment {
	/**
	 * Static, so it applies to every instance; a null or non-existing path selects the MediaStore
	 * query in loadData.
	 */
	public static String albumPath;
	private final List<MediaClip> images = new ArrayList<>();
	/**
	 * Set only by setImages and volatile so a loader thread sees it; once true, loadData adds no
	 * items, so outside data is never mixed with queried ones.
	 */
	private volatile boolean loaded = false;
	private AlbumMediaAdapter adapter;

	@Override
	public void onItemLongClick(View view, int i) {
		if (listener != null) {
			MediaClip item = images.get(i);
			listener.onItemPreview(item);
		}
	}

	/**
	 * A null argument leaves the list empty. The adapter is null until setupViews has run, so no
	 * refresh happens before then.
	 */
	public void setImages(List<MediaClip> images) {
		synchronized (this.images) {
			loaded = true;
			this.images.clear();
			if (images != null) {
				this.images.addAll(images);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupViews() {
		GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 4);

		// Add item decoration for grid spacing
		recyclerView.addItemDecoration(new GridSpacingDecoration(4, DeviceUtils.dpToPx(getApplicationContext(), 2), true));

		// Attach the layout manager to the recycler view
		recyclerView.setLayoutManager(layoutManager);

		adapter = new AlbumMediaAdapter(this, images);
		recyclerView.setAdapter(adapter);
		adapter.setListener(this);
	}

	@Override
	protected boolean loadData() {
		Cursor cursor = null;
		final Context appContext = getApplicationContext();
		if (albumPath != null && new File(albumPath).exists()) {
			// Only the album whose key equals albumPath is used; if none matches, the load fails
			// even though the path exists.
			final List<ClipGroup> albums = MediaLoader.loadAlbums(appContext, false);
			for (ClipGroup album : albums) {
				if (albumPath.equals(album.key)) {
					synchronized (images) {
						if (!loaded) {
							images.addAll(album.clips);
						}
					}
					// Reports success for a matching album even when setImages already supplied
					// the data and nothing was added here.
					return true;
				}
			}
			return false;
		} else {
			ContentResolver contentResolver = getApplicationContext().getContentResolver();
			try {
				cursor = contentResolver.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{
								MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.DATE_TAKEN,
						},
						StorageUtils.buildEqualsOrClause("mime_type", StorageUtils.imageMimeTypes),
						null,
						MediaStore.Images.Media.DATE_TAKEN + " desc");
				String data;
				long dateTaken;
				// Each clip gets the import range 0 to this value, read from preferences with a
				// default of 5000 * 1000 = 5,000,000.
				final int duration = PreferenceStore.getInt("photo_duration", 5000 * 1000);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
						File file = new File(data);
						// Skips files stored under the app's own directory and rows whose file no
						// longer exists on disk.
						if (!data.contains(StorageUtils.getAppDirectory()) && file.exists()) {
							MediaClip clip = new MediaClip();
							clip.setImportRange(0, duration);
							clip.onTimeChanged(dateTaken);
							clip.setPath(data);
							// 1 marks an image clip
							clip.setSourceType(1);

							synchronized (images) {
								// Stop if images were already set from outside
								if (loaded) {
									break;
								}
								images.add(clip);
							}
						}
					}
					// Example: if every row is skipped, images stays empty and loaded is false, so
					// false is returned and the failure state is shown.
					return loaded || images.size() > 0;
				}
				// An empty or null cursor also counts as failure.
				return false;
			} catch (Exception ex) {
				// Query failures fall through to the final return false; the finally block still
				// closes the cursor.
				ex.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * Runs through the handler the base class creates on the UI thread and hides the spinner for
	 * either outcome. On failure, a tap on the empty icon starts the camera only when the host is
	 * an AlbumActivity.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		progressView.setVisibility(View.GONE);
		switch (msg.what) {
			case EVENT_FETCH_COMPLETE: {
				adapter.notifyDataSetChanged();
				break;
			}
			case EVENT_FETCH_FAILED: {
				emptyLayout.setVisibility(View.VISIBLE);
				messageText.setText(R.string.album_image_data_fail);
				emptyIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity instanceof AlbumActivity) {
							((AlbumActivity) activity).startCamera(false);
						}
					}
				});
				break;
			}
		}
		return true;
	}

	@Override
	public void onDestroyViewLazy() {
		super.onDestroyViewLazy();
	}

	@Override
	public void onItemClick(View view, int i) {
		if (listener != null) {
			MediaClip item = images.get(i);
			listener.onItemSelected(item);
		}
	}
}
