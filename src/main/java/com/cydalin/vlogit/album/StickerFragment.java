/*
 * Loads the sticker catalogue. When the database marks the stored downloads as latest,
 * resetStickers shows them at once. If they are not latest, or none are shown, it fetches the list
 * from the server on a background thread. A successful fetch deletes local files of stickers whose
 * version went up, saves the new list, resets the version flag and then replaces the displayed
 * stickers on the UI thread. The static helpers run blocking HTTP through OkHttp, map local
 * sticker paths to their png images, and download files with progress reports that the static
 * cancelled flag can stop.
 */
package com.cydalin.vlogit.album;

import android.app.Activity;
import android.net.Uri;

import com.cydalin.vlogit.activity.SettingActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.database.DatabaseManager;
import com.cydalin.vlogit.media.ProgressCallback;
import com.cydalin.vlogit.util.StorageUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Source;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerFragment extends StickerFragment2 {
	private static final String TAG = StickerFragment.class.getSimpleName();
	/**
	 * Static and volatile, so every download in the process checks the same flag after each chunk.
	 */
	private static volatile boolean cancelled = false;

	/**
	 * Get the local sticker file path for an online sticker
	 *
	 * @param filename The file path of a sticker
	 * @return Return the png path if it exists; otherwise, return null.
	 */
	public static String getLocalStickerPath(final String filename) {
		final String local = StorageUtils.getNamedDirectory("Web", "sticker");
		final String mall = StorageUtils.getNamedDirectory("Mall", "sticker");
		// Only paths under the Web or Mall sticker directories are mapped.
		if (filename.startsWith(local) || filename.startsWith(mall)) {
			// Check png extension
			final String pngPath = filename.substring(0, filename.length() - 4) + ".png";
			final File png = new File(pngPath);
			if (png.exists()) {
				return pngPath;
			}
		}
		return null;
	}

	/**
	 * Delete temporary sticker files
	 */
	private static void deleteTempFiles() {
		final String webDir = StorageUtils.getNamedDirectory("Web", "sticker");
		// listFiles returns null when the directory is missing, and then nothing is deleted.
		final File[] files = new File(webDir).listFiles();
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
	 * Search sticker list from web.
	 *
	 * @return sticker list created from JSON
	 */
	private ArrayList<MediaClip> fetchStickerList() {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme("https")
				.authority("stickers.example")
				.appendPath("public")
				.appendPath("index.php")
				.appendQueryParameter("_url", "/vlogit/stickerQuery")
				.appendQueryParameter("type", "2")
				.appendQueryParameter("version", "1");
		final String url = builder.build().toString();

		final String test = "url=" + url;
		try {
			// Any exception ends here, including a failed request, a body that is not JSON, or a
			// missing field.
			return parseStickers(httpGet(url));
		} catch (Exception ex) {
			// Return null on any failure so the stored stickers are kept
			return null;
		}
	}

	@Override
	public void resetStickers() {
		deleteTempFiles();

		// The background thread holds only a weak reference and skips the UI update once the
		// activity has been collected.
		final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
		final DatabaseManager databaseManager = DatabaseManager.getInstance();
		final List<MediaClip> downloads = databaseManager.queryDownloads("sticker");
		final boolean isLatest = databaseManager.isVersionLatest("sticker");

		// Make UI responsive
		if (isLatest) {
			stickers.clear();
			stickers.addAll(toStickerItems(downloads));
			refreshAdapter();
		}

		// Search from server
		if (!isLatest || stickers.isEmpty()) {
			// Example: latest data with stored stickers skips the request; latest but empty, or
			// not latest, fetches.
			new Thread() {
				@Override
				public void run() {
					final List<MediaClip> list = fetchStickerList();
					// On failure, the stored data and the version flag stay unchanged.
					if (list == null) {
						return;
					}

					// Delete outdated files if exist (only update latest version)
					deleteOutdatedStickers(downloads, list);

					// Update local database
					databaseManager.saveDownloads(list, "sticker");

					// Reset latest status in local database
					databaseManager.resetVersionUpdate("sticker");

					// Refresh UI
					final Activity activity = activityRef.get();
					if (activity != null) {
						// Replacing the list and refreshing the adapter both run on the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stickers.clear();
								stickers.addAll(toStickerItems(list));
								refreshAdapter();

								final String message = "sticker data set has changed"
										+ ", sticker count=" + stickers.size();
							}
						});
					}
				}
			}.start();
		}

		setLockVisible(!SettingActivity.isLoggedIn());
	}

	/**
	 * Builds a new client with 15-second timeouts on every call and blocks until the whole body is
	 * read. The status code is not checked, so an error body is returned as text; a null body
	 * yields null.
	 */
	public static String httpGet(String url) throws IOException {
		final OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(15L, TimeUnit.SECONDS);
		builder.writeTimeout(15L, TimeUnit.SECONDS);
		builder.readTimeout(15L, TimeUnit.SECONDS);
		final OkHttpClient client = builder.build();

		final Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(app.network.ServerOverride.apply(url));
		final Request request = requestBuilder.build();

		final ResponseBody response = client.newCall(request).execute().body();
		if (response == null) {
			return null;
		}
		return response.string();
	}

	/**
	 * Download a file synchronously
	 */
	public static void downloadFile(String url, File file, ProgressCallback callback) throws IOException {
		final Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		final Request request = requestBuilder.build();

		final OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(30L, TimeUnit.SECONDS);
		builder.writeTimeout(30L, TimeUnit.SECONDS);
		builder.readTimeout(30L, TimeUnit.SECONDS);
		final OkHttpClient client = builder.build();

		final ResponseBody response = client.newCall(request).execute().body();
		if (response == null) {
			return;
		}

		// contentLength is -1 when the length is unknown, which turns off progress reports.
		final long total = response.contentLength();
		final Source source = response.source();
		boolean interrupt = false;
		try {
			final okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(file));
			try {
				long recv = 0L;

				// Save file
				final okio.Buffer buffer = sink.buffer();
				// Reads up to 8192 bytes per pass into the sink's buffer; emitCompleteSegments
				// writes the filled segments to the file.
				for (long len; (len = source.read(buffer, 8192)) != -1; ) {
					// Interrupt loop if cancelled
					interrupt = cancelled;
					// After a break, flush still writes the buffered chunk, so the file keeps what
					// was received so far.
					if (interrupt) {
						break;
					}

					// Write bytes to stream
					sink.emitCompleteSegments();

					recv += len;
					if (callback != null && total > 0) {
						// Example: 4096 of 16384 bytes reports 0.25.
						callback.onProgress((float) recv / total);
					}
				}

				// Flush data
				sink.flush();
			} finally {
				sink.close();
			}
		} finally {
			source.close();
		}

		if (callback != null) {
			// onEnd follows a cancelled transfer and onStart a finished one.
			if (interrupt) {
				callback.onEnd();
			} else {
				callback.onStart();
			}
		}
	}

	/**
	 * Delete outdated stickers with lower version
	 */
	private static void deleteOutdatedStickers(List<MediaClip> downloads, List<MediaClip> networks) {
		// Build version map for stickers
		HashMap<String, Integer> versions = new HashMap<>();
		for (MediaClip clip : downloads) {
			versions.put(clip.getSourceName(), clip.getVersion());
		}

		final String webDir = StorageUtils.getNamedDirectory("Web", "sticker");
		for (MediaClip clip : networks) {
			final String key = clip.getSourceName();
			final int version = clip.getVersion();
			// Only names already downloaded are compared. Example: stored version 2 and server
			// version 3 deletes that name's .flv file, while an equal or lower version, or a new
			// name, deletes nothing.
			if (versions.containsKey(key)) {
				final int prev = versions.get(key);
				if (version > prev) {
					final String path = webDir + key + ".flv";
					final boolean deleted = new File(path).delete();
					final String message = "delete old version sticker " + path + ", flag=" + deleted;
				}
			}
		}
	}

	/**
	 * Maps each clip to a TextStyle: name to name, media path to path, download URL to subtitle
	 * and MD5 to label. A null list gives null.
	 */
	private static List<TextStyle> toStickerItems(List<MediaClip> list) {
		if (list == null) {
			return null;
		}
		ArrayList<TextStyle> items = new ArrayList<>();
		for (MediaClip clip : list) {
			TextStyle item = new TextStyle();
			item.setName(clip.getSourceName());
			item.setPath(clip.getMediaPath());
			item.setSubtitle(clip.getDownloadUrl());
			item.setLabel(clip.getMd5());
			items.add(item);
		}
		return items;
	}

	/**
	 * Parse the sticker list returned by the server.
	 *
	 * @param json the serialized sticker list
	 *
	 * @return sticker list
	 */
	private static ArrayList<MediaClip> parseStickers(String json) throws JSONException {
		// Each entry needs an integer id, name, picture, download_url, MD5 and update_version; any
		// missing field throws, and the whole parse fails.
		final JSONObject obj = new JSONObject(json);

		// Get sticker list array
		final JSONArray array = obj.getJSONArray("stickerList");
		final int count = array.length();
		final ArrayList<MediaClip> list = new ArrayList<>(count);

		// Create item index by index
		for (int i = 0; i < count; ++i) {
			final JSONObject entry = array.getJSONObject(i);

			final int id = entry.getInt("id");
			final String name = entry.getString("name");
			final String icon = entry.getString("picture");
			final String path = entry.getString("download_url");
			final String md5 = entry.getString("MD5");
			final int version = entry.getInt("update_version");

			final MediaClip item = new MediaClip();
			item.setSourceName(name);
			item.setMediaPath(icon);
			item.setDownloadUrl(path);
			item.setVersion(version);
			item.setMd5(md5);
			list.add(item);
		}
		return list;
	}
}
