/*
 * Shows a full-screen preview of one clip, either a video or a picture, with a trim timeline that
 * rewrites the clip's import range, and hands a copy of the clip to an add listener. The
 * constructor clones the clip and creates a Handler on the calling thread. attachTo binds the
 * views, and updateUi then configures either Glide for a picture or the VideoView for a video.
 * Playback state (isPlaying, seekDone, resumePosition, currentPosition, trimStart, trimEnd,
 * trimSuspended) is shared by player callbacks, clicks, touches, timeline callbacks and
 * self-posted handler messages, and several of those updates are made under lock. Progress is
 * polled with delayed MSG_GET_PROGRESS messages, and each seek completion chooses between polling,
 * MSG_UPDATE_PROGRESS and a delayed pause. release clears the clip, activity and handler, so the
 * panel is not reused afterwards.
 */
package com.cydalin.vlogit.editor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.TrimTimelineBar;

public class PreviewPanel implements View.OnClickListener,
		TrimTimelineBar.OnTimeLineChangeListener, Handler.Callback,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private ViewGroup container;
	private View rootView;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView timeSplitView;
	private TrimTimelineBar timelineBar;
	private ImageView backButton;
	private ImageView addButton;
	private VideoView videoView;
	private ImageView playButton;
	private ImageView imageView;
	private View playLayout;
	private View videoLayer;
	private MediaPlayer mediaPlayer = null;
	private boolean isPlaying = false;
	private final Object lock = new Object();
	/**
	 * Timeline position to which the current seek is heading. MSG_UPDATE_PROGRESS keeps waiting
	 * while the player is still behind it.
	 */
	private long resumePosition = 0;
	/**
	 * False while a seek is pending that should end in a pause rather than in playback;
	 * onSeekComplete reads it to choose the next message.
	 */
	private boolean seekDone = true;
	/**
	 * True while a trim handle is being dragged (timeline type 0). It stops progress polling and
	 * keeps the play button hidden.
	 */
	private boolean trimSuspended = false;
	/**
	 * Play state captured when a drag starts, so that the release of the drag (type 2) can pause
	 * again if nothing was playing.
	 */
	private boolean wasPlayingBeforePause;

	private Activity activity;
	private OnAddListener addListener;
	private MediaClip clip;
	private OnBackListener backListener;
	private boolean prepared = false;
	private long trimStart = 0;
	private long trimEnd = 0;
	private long currentPosition = 0;
	private Handler handler;
	private final static int MSG_VOLUME_ON = 1028;
	private final static int MSG_UPDATE_PROGRESS = 1027;
	private final static int MSG_GET_PROGRESS = 1026;
	private final static int MSG_PAUSE_VIDEO = 1025;
	private final static int MSG_SHOW_LAYER = 1029;
	/**
	 * Set by onError so that the following onCompletion only clears it instead of rewinding.
	 */
	private boolean errorOccurred = false;

	public PreviewPanel(Activity activity, MediaClip clip) {
		this.activity = activity;
		this.clip = clip.clone();
		handler = new Handler(this);
	}

	private void updateUi() {
		boolean isVideo = false;
		if (clip.getSourceType() == 0) {
			isVideo = true;
		}

		// Pictures get a fixed timeline maximum of 10000000, while videos use the clip's import
		// end.
		timelineBar.setTimeRange(clip.getPath(), clip.getImportStart(), isVideo ? clip.getImportEnd() : 10000000, clip.getImportStart(), clip.getImportEnd() , clip.getImportStart(), clip.getSourceType());
		totalTimeView.setText(FormatUtils.formatDurationFromMicros(clip.getDuration()));

		if (isVideo) {
			titleView.setText(R.string.preview_video_title);
			currentTimeView.setText(FormatUtils.formatDurationFromMicros(0));
			imageView.setVisibility(View.GONE);
			videoLayer.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.VISIBLE);
			currentTimeView.setVisibility(View.VISIBLE);
			timeSplitView.setVisibility(View.VISIBLE);
			setupVideo();
		} else {
			timelineBar.setLeftBackground(ContextCompat.getColor(activity, R.color.mainColorWhite));
			playButton.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			currentTimeView.setVisibility(View.GONE);
			videoLayer.setVisibility(View.GONE);
			timeSplitView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.preview_picture_title);

			GlideRequestBuilder<Drawable> requestBuilder =GlideApp.with(activity.getApplicationContext()).load(clip.getPath());
			requestBuilder.centerInsideBuilder();
			requestBuilder.applyFrameTime(0);
			// The thumbnail is requested at 640x360 from frame time 0 and fitted inside the view.
			requestBuilder.applyOverrideSize(640 , 360 );
			requestBuilder.into(imageView);
		}
	}

	private void setupVideo() {
		currentPosition = 0;
		trimStart = 0;
		resumePosition = 0;
		// Timeline values are in the clip's duration units. seekTo divides them by 1000 to get
		// milliseconds, so 2500000 seeks to 2500.
		trimEnd = clip.getDuration();
		videoView.setOnCompletionListener(PreviewPanel.this);
		videoView.setOnErrorListener(PreviewPanel.this);
		videoView.setOnPreparedListener(PreviewPanel.this);
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					if (handler != null) {
						// Hides the cover layer once the first video frame is actually rendered.
						handler.sendEmptyMessage(MSG_SHOW_LAYER);
					}
				}
				return false;
			}
		});
		synchronized (lock) {
			videoView.setVideoURI(Uri.parse(clip.getPath()));
			isPlaying = false;
		}
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// A touch while playing (play button hidden) pauses playback. Returning false lets
				// the VideoView still receive the event.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && playButton.getVisibility() == View.GONE){
					pausePlayback();
				}
				return false;
			}
		});
	}

	private void bindViews() {
		rootView = container;
		titleView = rootView.findViewById(R.id.preview_title);
		backButton = rootView.findViewById(R.id.preview_back);
		videoView = rootView.findViewById(R.id.preview_video_view);
		playButton = rootView.findViewById(R.id.preview_video_play);
		imageView = rootView.findViewById(R.id.preview_image_view);
		timelineBar =rootView.findViewById(R.id.preview_seekbar);
		currentTimeView = rootView.findViewById(R.id.preview_current_time);
		videoLayer = rootView.findViewById(R.id.video_view_layer);
		playLayout = rootView.findViewById(R.id.preview_play_layout);
		// The player box spans the screen width minus a 10 dp margin on each side, at 16:9. For
		// example, 1080 px with 30 px margins gives 1020 x 573.
		int playWidth = DeviceUtils.getScreenWidth(activity) - DeviceUtils.dpToPx(activity, 10) * 2;
		int playHeight = playWidth * 9 / 16;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playLayout.getLayoutParams();
		params.width = playWidth;
		params.height = playHeight;
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		playLayout.setLayoutParams(params);
		timeSplitView = rootView.findViewById(R.id.preview_time_split);
		totalTimeView = rootView.findViewById(R.id.preview_total_time);
		addButton = rootView.findViewById(R.id.preview_add);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		timelineBar.setOnTimeLineChangeListener(this);
		updateUi();
	}

	/**
	 * Clears any pending pause or seek-check messages so they cannot stop the playback that starts
	 * here.
	 */
	private void startPlayback() {
		synchronized (lock) {
			if (handler != null) {
				handler.removeMessages(MSG_PAUSE_VIDEO);
				handler.removeMessages(MSG_UPDATE_PROGRESS);
			}
			isPlaying = true;
			seekDone = true;

			/*Start to play from the beginning if reaching the end of trim-bar*/
			if (currentPosition == trimEnd) {
				// At the end of the trim range playback restarts from trimStart, and progress
				// polling then begins from onSeekComplete because isPlaying is already true.
				videoView.seekTo((int) (trimStart / 1000));
			} else if (handler != null) {
				handler.sendEmptyMessageDelayed(MSG_GET_PROGRESS, 100);
			}
			videoView.start();
			playButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Polls the player's position. It stops at trimEnd, when playback has stopped, or while a
	 * handle is being dragged; otherwise it updates the views and polls again every 5 ms.
	 */
	private void getProgress() {
		if (handler != null) {
			handler.removeMessages(MSG_GET_PROGRESS);
			// Converts the player's millisecond position into timeline units for comparison with
			// trimStart and trimEnd.
			long time = FormatUtils.millisToSeconds(videoView.getCurrentPosition());
			if (trimEnd <= time || !isPlaying || trimSuspended) {
				resumePosition = trimStart;
				synchronized (lock) {
					seekDone = false;
					isPlaying = false;
				}
				/*set the current position as the end if reach the end of trim-bar*/
				if (trimEnd <= time) {
					currentPosition = trimStart;
					if (!trimSuspended) {
						// Reaching trimEnd triggers onCompletion, which seeks back to trimStart
						// and pauses; during a drag only the position is reset.
						onCompletion(null);
					}
				} else {
					currentPosition = time;
				}
				timelineBar.setProgress(currentPosition);
			} else {
				long current = time - trimStart;
				// Elapsed time is shown relative to trimStart and clamped at 0.
				currentTimeView.setText(FormatUtils.formatDurationFromMicros(current <= 0 ? 0 : current));
				timelineBar.setProgress(time);
				handler.sendEmptyMessageDelayed(MSG_GET_PROGRESS, 5);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_GET_PROGRESS:
				getProgress();
				break;
			case MSG_PAUSE_VIDEO:
				pausePlayback();
				if (handler != null) {
					handler.removeMessages(MSG_PAUSE_VIDEO);
					handler.removeMessages(MSG_UPDATE_PROGRESS);
				}

				synchronized (lock) {
					seekDone = true;
				}
				break;
			case MSG_VOLUME_ON:
				setVolumeEnabled(true);
				break;
			case MSG_UPDATE_PROGRESS:
				if (handler != null) {
					handler.removeMessages(MSG_UPDATE_PROGRESS);
					long time = FormatUtils.millisToSeconds(videoView.getCurrentPosition());
					// While a pausing seek is still short of resumePosition and inside both the
					// trim range and the clip, checks again every 5 ms; once it arrives, pauses
					// and marks the seek done.
					if (!seekDone && resumePosition > time && trimEnd > time && clip.getDuration() > time) {
						handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 5);
					} else {
						pausePlayback();
						synchronized (lock) {
							isPlaying = false;
							seekDone = true;
						}
					}
				}
				break;
			case MSG_SHOW_LAYER:
				videoLayer.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		// Every message is reported as handled, including unknown ones.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.preview_add:
				if (addListener != null) {
					// Hands out a clone, so the listener's changes never reach this panel's clip.
					addListener.onAdd(clip.clone());
				}
				break;
			case R.id.preview_back:
				// Tears the panel down before the back listener runs.
				release();
				if (backListener != null) {
					backListener.onBack();
				}
				break;
			case R.id.preview_video_play:
				// Clicks are ignored until onPrepared has run, because before that mediaPlayer is
				// null and volume cannot be set.
				if (prepared) {
					setVolumeEnabled(true);
					startPlayback();
					playButton.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		errorOccurred = true;
		videoView.stopPlayback();
		if (activity != null && !activity.isFinishing()) {
			FloatingToast.makeTextFromResource(activity, R.string.preview_play_fail,
					2000).show();
		}
		// Returning true marks the error as handled by this listener.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (lock) {
			if (!errorOccurred) {
				isPlaying = false;
				// seekDone set to false makes the seek below finish through MSG_UPDATE_PROGRESS,
				// which pauses once the player reaches trimStart.
				seekDone = false;
				resumePosition = trimStart;
				currentPosition = trimStart;
				timelineBar.setProgress(currentPosition);
				currentTimeView.setText(FormatUtils.formatDurationFromMicros(0));

				videoView.seekTo((int) (currentPosition / 1000));
				pausePlayback();

			} else {
				errorOccurred = false;
			}
		}
	}

	/**
	 * Prepares silently: muted, started, then seeked to 1 ms so the first frame is drawn. With
	 * seekDone false and isPlaying false, onSeekComplete sends MSG_UPDATE_PROGRESS; resumePosition
	 * is 0, so the player is paused right away.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mediaPlayer = mp;
		mediaPlayer.setOnSeekCompleteListener(this);
		setVolumeEnabled(false);

		seekDone = false;
		synchronized (lock) {
			videoView.start();
			videoView.seekTo(1);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		synchronized (lock) {
			if (handler != null) {
				handler.removeMessages(MSG_GET_PROGRESS);
				handler.removeMessages(MSG_UPDATE_PROGRESS);

				// Routing after a seek: keep polling while playing, finish a pausing seek, or
				// otherwise pause after 40 ms unless a handle is being dragged.
				if (isPlaying) {
					handler.sendEmptyMessage(MSG_GET_PROGRESS);
				} else if (!seekDone) {
					handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				} else if (!trimSuspended) {
					handler.sendEmptyMessageDelayed(MSG_PAUSE_VIDEO, 40);
				}
			}
		}
	}

	public void setAddListener(OnAddListener listener) {
		addListener = listener;
	}

	public void pausePlayback() {
		synchronized (lock) {
			isPlaying = false;
			videoView.pause();
			// The play button stays hidden while a trim handle is dragged.
			if (!trimSuspended) {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void attachTo(ViewGroup container) {
		this.container = container;
		// Views are bound only when a container is given and the panel has not been released.
		if (this.container != null && activity != null) {
			bindViews();
			this.container.setVisibility(View.VISIBLE);
		}
	}

	public void setBackListener(OnBackListener listener) {
		backListener = listener;
	}

	/**
	 * Does nothing before onPrepared supplies the player; errors from setVolume are printed and
	 * ignored.
	 */
	private void setVolumeEnabled(boolean enable) {
		try {
			if (mediaPlayer != null) {
				if (enable) {
					mediaPlayer.setVolume(1, 1);
				} else {
					mediaPlayer.setVolume(0, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		timelineBar.setProgress(0);
		timelineBar.clearThumbnails();
		addListener = null;
		prepared = false;
		mediaPlayer = null;
		if (videoView != null) {
			videoView.stopPlayback();
		}
		clip = null;
		backButton = null;
		titleView = null;
		activity = null;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (container != null) {
			container.removeView(rootView);
			container.setVisibility(View.GONE);
			container = null;
		}
	}

	/**
	 * Time line changed listener.
	 */
	@Override
	public void onTimeLineChanged(long currentTimeline, long currentTimelineMax,
								  int type, boolean isBeginTimeline) {
		if (clip.getSourceType() == 0) {
			if (type == 1) {
				// A move that leaves a handle where it already was pauses and returns without
				// changing the clip's range.
				if (isBeginTimeline && trimStart == currentTimeline) {
					synchronized (lock) {
						isPlaying = false;
						videoView.pause();
						return;
					}
				}

				if (!isBeginTimeline && trimEnd == currentTimelineMax) {
					synchronized (lock) {
						isPlaying = false;
						videoView.pause();
						return;
					}
				}
			}

			trimStart = currentTimeline;
			trimEnd = currentTimelineMax;
			resumePosition = trimStart;

			switch (type) {
				case 2:
					trimSuspended = false;
					isPlaying = false;
					seekDone = true;
					// On release the player restarts from the new trimStart with sound, volume is
					// switched on again after 300 ms, and playback is paused after 40 ms if
					// nothing was playing when the drag began.
					startPlayback();
					videoView.seekTo((int) (trimStart / 1000));
					setVolumeEnabled(true);
					if (handler != null) {
						handler.sendEmptyMessageDelayed(MSG_VOLUME_ON, 300);
						if (!wasPlayingBeforePause) {
							handler.sendEmptyMessageDelayed(MSG_PAUSE_VIDEO, 40);
						}
					}
					break;
				case 1:
					// startPlayback always sets isPlaying, so the player then seeks to the handle
					// being moved, either trimStart or trimEnd.
					startPlayback();
					if (isPlaying) {
						videoView.seekTo((int) ((isBeginTimeline ? trimStart : trimEnd) / 1000));
					}
					break;
				case 0:
					trimSuspended = true;
					wasPlayingBeforePause = isPlaying;
					setVolumeEnabled(false);
					break;
				default:
					break;
			}
			timelineBar.setProgress(trimStart);
		}
		// The clip's import range follows every timeline change, so onAdd hands out the current
		// trim.
		clip.setImportRange(currentTimeline, currentTimelineMax);
		totalTimeView.setText(FormatUtils.formatDurationFromMicros(clip.getDuration()));
	}

	public interface OnAddListener {

		void onAdd(MediaClip clip);

	}

	public interface OnBackListener {

		void onBack();

	}

}
