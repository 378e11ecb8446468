/*
 * Lists the .mp3 files of the music resource directory and previews the tapped one with a
 * MediaPlayer. playingIndex names the row that owns the player, or -1 for none. While a track
 * plays, EVENT_TIMEPOS_UPDATE repeats every 100 ms to copy the playback position into that row.
 * The track's end is detected either by the player's completion callback or by the position
 * passing the clip's duration; either way it leads to EVENT_PLAY_COMPLETE, which rewinds and
 * deselects the row.
 */
package com.cydalin.vlogit.album;

import android.media.MediaPlayer;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.DividerItemDecoration;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MusicActivity;
import com.cydalin.vlogit.adapter.MusicListAdapter;
import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MusicListFragment3 extends DownloadFragment
		implements MediaPlayer.OnCompletionListener, MusicListAdapter.MusicActionListener {
	/**
	 * These differ from the fetch event codes handled in the same handleMessage.
	 */
	private static final int EVENT_TIMEPOS_UPDATE = 12337;
	private static final int EVENT_PLAY_COMPLETE = 12338;

	protected MediaPlayer player;
	protected List<AudioClip> musicList;
	protected MusicListAdapter adapter;
	protected int playingIndex = -1;

	@Override
	public void onItemClick(View view, int position) {
		// Example: with row 0 playing, a tap on row 2 sets the muted and selected flags on row 2
		// only and opens a new player for its path. A second tap on row 2 pauses it and a third
		// resumes it.
		if (playingIndex != position) {
			// Select the new track
			playingIndex = position;

			// Update selection status
			for (int i = 0; i < musicList.size(); ++i) {
				final AudioClip track = musicList.get(i);
				final boolean selected = position == i;
				track.setMuted(selected);
				track.setSelected(selected);
			}
			adapter.notifyDataSetChanged();

			AudioClip track = musicList.get(playingIndex);
			playTrack(track);

			resumePlayer();

			if (listener != null) {
				listener.onItemSelected(track);
			}
		} else {
			// Toggle progress
			final AudioClip track = musicList.get(position);
			// The selected flag serves as the playing state of the current row.
			if (track.isSelected()) {
				pausePlayer();
				track.setSelected(false);
			} else {
				resumePlayer();
				track.setSelected(true);
			}
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Any previous player is released first, so at most one player exists. prepare blocks, and
	 * errors are only printed.
	 */
	private void playTrack(AudioClip track) {
		try {
			if (player != null) {
				releasePlayer();
			}
			player = new MediaPlayer();
			player.setDataSource(track.getPath());
			player.prepare();
			player.setOnCompletionListener(this);

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUseClick(View view, int position) {
		confirmSelection();
	}

	@Override
	protected void setupViews() {
		// The list is created here, so loadData must not run before setupViews.
		musicList = new ArrayList<>();

		// Use a vertical list layout
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);

		// Add decoration for dividers between list items
		final DividerItemDecoration decoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
		decoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.recycler_divider));
		recyclerView.addItemDecoration(decoration);

		// Create the adapter to convert the array to views
		adapter = new MusicListAdapter(this, musicList);

		// Attach the adapter to the RecyclerView
		recyclerView.setAdapter(adapter);
		adapter.setClickListener(this);
		adapter.setMusicListener(this);

		// Shows the list instead of the spinner right away; rows appear once EVENT_FETCH_COMPLETE
		// refreshes the adapter.
		setLoading(false);
	}

	@Override
	protected boolean loadData() {
		final String musicDir = StorageUtils.getSubDirectory("Resource")
				.append("music").toString();

		// A missing directory makes list return null, which still counts as success with an empty
		// list. The suffix match is case-sensitive, so a name ending in .MP3 is left out.
		final String[] files = new File(musicDir).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mp3");
			}
		});

		if (files != null) {
			try {
				final int count = files.length;
				for (int i = 0; i < count; ++i) {
					final String file = files[i];
					final String path = musicDir + File.separator + file;
					final AudioClip track = new AudioClip(path);
					musicList.add(track);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		progressView.setVisibility(View.GONE);
		switch (msg.what) {
			case EVENT_FETCH_COMPLETE: {
				adapter.notifyDataSetChanged();
				break;
			}
			case EVENT_FETCH_FAILED: {
				break;
			}
			case EVENT_TIMEPOS_UPDATE: {
				if (player == null) {
					break;
				}

				// Stops polling if the index no longer points into the list.
				if (playingIndex <= -1 || playingIndex >= musicList.size()) {
					break;
				}
				final int position = player.getCurrentPosition();
				final AudioClip selected = musicList.get(playingIndex);
				// Example: a clip of duration 30000 at position 12000 gets trim start 12000 and
				// another tick after 100 ms; once the position passes 30000, completion is posted
				// instead.
				if (position <= selected.getDuration()) {
					selected.setTrimStart(position);
					adapter.notifyItemChanged(playingIndex);

					if (handler != null) {
						handler.sendEmptyMessageDelayed(EVENT_TIMEPOS_UPDATE, 100);
					}
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(EVENT_PLAY_COMPLETE);
					}
				}
				break;
			}
			case EVENT_PLAY_COMPLETE: {
				if (player != null) {
					// Rewinding first means the next tap on this row, which now finds it
					// deselected, resumes from the start.
					player.seekTo(0);
				}
				pausePlayer();
				if (playingIndex <= -1 || playingIndex >= musicList.size()) {
					break;
				}

				final AudioClip selected = musicList.get(playingIndex);
				selected.setTrimStart(0);
				selected.setSelected(false);
				adapter.notifyItemChanged(playingIndex);
				break;
			}
		}
		return true;
	}

	protected void confirmSelection() {
		// Does nothing unless the host is a MusicActivity.
		if (getActivity() instanceof MusicActivity) {
			final MusicActivity activity = (MusicActivity) getActivity();
			activity.returnResult();

			activity.finish();
		}
	}

	public void clearSelection() {
		if (musicList != null && playingIndex < musicList.size() && playingIndex > -1) {
			final AudioClip selected = musicList.get(playingIndex);
			if (selected != null) {
				pausePlayer();
				selected.setMuted(false);
				selected.setSelected(false);
				adapter.notifyItemChanged(playingIndex);
				// With no playing index, the next tap on any row, including this one, opens a
				// fresh player.
				playingIndex = -1;
			}
		}
	}

	/**
	 * Starts polling only when playback actually starts; a player that is already playing is left
	 * alone.
	 */
	public void resumePlayer() {
		if (player != null && !player.isPlaying()) {
			player.start();
			if (handler != null) {
				handler.sendEmptyMessageDelayed(EVENT_TIMEPOS_UPDATE, 100);
			}
		}
	}

	private void pausePlayer() {
		if (player != null && player.isPlaying()) {
			player.pause();
			if (handler != null) {
				handler.removeMessages(EVENT_TIMEPOS_UPDATE);
			}
		}
	}

	/**
	 * Pausing first also cancels pending ticks; every remaining handler message is then removed.
	 */
	private void releasePlayer() {
		if (player != null) {
			pausePlayer();
			player.stop();
			player.release();
			player = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Removes pending ticks so that no position update follows the completion handling.
		if (handler != null) {
			handler.removeMessages(EVENT_TIMEPOS_UPDATE);
			handler.sendEmptyMessage(EVENT_PLAY_COMPLETE);
		}
	}

	@Override
	public void onDestroy() {
		// The player is released before the fragment is torn down.
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onItemLongClick(View view, int position) {
	}

	@Override
	public void reload() {
	}
}
