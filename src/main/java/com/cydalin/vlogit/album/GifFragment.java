/*
 * Builds and tracks the list of GIF stickers offered for picking. resetStickers first deletes
 * leftover .tmp files from the web gif directory, then rebuilds the shared stickers list as a
 * download entry, the directory's GIFs newest first, and a bundled thanks.gif when it exists.
 * selectItem and clearSelection keep a single selected position and write the playing flag into
 * that sticker's italic field, while findIndex maps a GIF path back to its list index.
 */
package com.cydalin.vlogit.album;

import android.os.Bundle;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The fragment for selecting Gif stickers.
 */
public class GifFragment extends StickerFragment2 {

	/**
	 * -1 means nothing is selected; initPager and clearSelection test for a value of 0 or more.
	 */
	private int selectedPosition = -1;

	public GifFragment() {
		// Do nothing
	}

	/**
	 * The column count is stored under the "row-count" key and read back into columnCount in
	 * onCreate.
	 */
	public static GifFragment newInstance(int columnCount) {
		GifFragment fragment = new GifFragment();
		Bundle args = new Bundle();
		args.putInt("row-count", columnCount);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Delete temp file.
	 */
	private static void clearTempFiles() {
		String dirPath = StorageUtils.getNamedDirectory("Web", "gif");
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.getPath().endsWith(".tmp")) {
				file.delete();
			}
		}
	}

	/**
	 * The position follows the order built by resetStickers, where index 0 is the download entry;
	 * selectedPosition is stored before refreshAdapter so the redraw sees the new selection.
	 */
	public void selectItem(int position, boolean isPlaying) {
		this.selectedPosition = position;
		stickers.get(position).setItalic(isPlaying);
		refreshAdapter();
	}

	public int findIndex(String path) {
		int count = stickers.size();
		for (int i = 0; i < count; i++) {
			// Matches on the subtitle, which resetStickers sets to each GIF's file path.
			String gifPath = stickers.get(i).getSubtitle();
			if (path.equals(gifPath)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void resetStickers() {
		clearTempFiles();

		// Get Thumb gif files, newest first.
		String folderPath = StorageUtils.getNamedDirectory("Web", "gif");
		File folder = new File(folderPath);
		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				// Lower-casing makes the match case-insensitive, so "a.GIF" passes; the .tmp files
				// were already deleted by clearTempFiles.
				s = s.toLowerCase();
				return s.endsWith("gif");
			}
		});
		if (files == null) {
			files = new File[0];
		} else {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File file2) {
					// The negated comparison sorts newest first: for times 2000 and 1000,
					// compareTo gives 1 and the negation gives -1, so the 2000 file comes first.
					return -Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
				}
			});
		}

		stickers.clear();
		// Room for every GIF plus the download entry and the optional thanks.gif.
		stickers.ensureCapacity(files.length + 2);

		// Download button.
		TextStyle download = new TextStyle();
		// The download entry has no path; it carries a drawable resource id in its size field.
		download.setSize(R.drawable.download);
		stickers.add(download);

		for (File file : files) {
			String thumbPath = file.getPath();
			TextStyle sticker = new TextStyle();
			sticker.setPath(thumbPath);
			sticker.setSubtitle(thumbPath);
			stickers.add(sticker);
		}

		File file = new File(StorageUtils.getNamedDirectory("Resource", "sticker"), "thanks.gif");
		if (file.exists()) {
			String gifPath = file.getPath();
			TextStyle openerSticker = new TextStyle();
			openerSticker.setPath(gifPath);
			openerSticker.setSubtitle(gifPath);
			stickers.add(openerSticker);
		}
	}

	public boolean initPager() {
		return selectedPosition >= 0;
	}

	public void clearSelection() {
		int position = this.selectedPosition;
		if (position >= 0) {
			// selectItem overwrites selectedPosition with the same position, so the reset to -1
			// must come after it.
			selectItem(position, false);
			this.selectedPosition = -1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (null != args) {
			this.columnCount = args.getInt("row-count");
		}
	}
}
