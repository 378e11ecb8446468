/*
 * Shows one audio track with its title, artist, cover and elapsed/total time, and plays or pauses
 * it through a MusicPlayer. setClip creates the player once and prepares it with this fragment as
 * listener. showTrackInfo, called after onCreateView has found the views, fills them and wires the
 * play button. The player's onProgress and onFinish callbacks are moved onto the UI thread, and
 * each progress call turns the cover by 1.0. setClipStart and setClipEnd need setClip first
 * because they write to clip. onDestroyView stops and releases the player and clears both fields.
 */
package com.cydalin.vlogit.album;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.media.AudioRecorder;
import com.cydalin.vlogit.nle.MusicPlayer;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.CircleImageView;

import java.io.IOException;
import java.util.Locale;

public class MusicPlayerFragment extends Fragment implements MusicPlayer.IMusicListener {
    public static final String TAG = MusicPlayerFragment.class.getSimpleName();

    private TextView durationView;
    private TextView titleView;
    private TextView artistView;
    private CircleImageView coverImage;
    private ImageView playButton;
    /**
     * Volatile, so the null written in onDestroyView is seen by any other thread that reads the
     * field.
     */
    private volatile MusicPlayer player;
    private NLEClip clip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_player, container, false);
        playButton = rootView.findViewById(R.id.play);
        coverImage = rootView.findViewById(R.id.cover);
        titleView = rootView.findViewById(R.id.title);
        artistView = rootView.findViewById(R.id.artist);
        durationView = rootView.findViewById(R.id.duration);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (null != player) {
            player.stop();
            player.release();
        }
        player = null;
        clip = null;
        super.onDestroyView();
    }

    public boolean isPlaying() {
        if (null == player) {
            return false;
        }
        return player.isPlaying();
    }

    /**
     * Reuses an existing player and only swaps its data source, prepares it with this fragment as
     * listener, and rewinds it to 0.
     */
    public void setClip(NLEClip clip) {
        this.clip = clip;
        if (null == player) {
            player = new MusicPlayer();
        }
        player.setDataSource(this.clip);
        player.prepare(this);
        player.seek(0);
    }

    public void showTrackInfo(final String path, final long duration) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A failed setDataSource is only logged, and metadata extraction still runs on the
        // retriever.
        try {
            retriever.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "invalid source path=" + path);
        }
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artWork = retriever.getEmbeddedPicture();
        try { retriever.release(); } catch (IOException ignored) { }

        // An empty or missing title falls back to the file name without its extension.
        if (TextUtils.isEmpty(title)) {
            title = FileUtils.getFileNameWithoutExtension(path);
        }
        titleView.setText(title);
        // A null artist hides the view. Nothing here makes it visible again on a later call.
        if (null == artist) {
            artistView.setVisibility(View.GONE);
        } else {
            artistView.setText(artist);
        }
        if (null != artWork) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(artWork, 0, artWork.length);
            coverImage.setImageBitmap(bitmap);
        } else {
            // Without embedded art, the cover is drawn from the sound icon for paths in the
            // recorder's sound folder and from the music icon otherwise.
            Bitmap bitmap = createCoverBitmap(AudioRecorder.isInSoundDir(path) ? R.drawable.sound : R.drawable.music);
            coverImage.setImageBitmap(bitmap);
        }
        // The duration goes to a formatter that takes microseconds.
        updateTimeText(0, duration);
        // Each call replaces the listener. It pauses or plays depending on isPlaying at the moment
        // of the click.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
    }

    public void startPlayback() {
        if (null == player) {
            return;
        }
        player.play();
        // The icon shows the requested state right after play is called, with no check that
        // playback actually began.
        playButton.setImageResource(R.drawable.music_pause);
    }

    public void pausePlayback() {
        pausePlayer(null);
    }

    /**
     * The listener may be null, as pausePlayback passes.
     */
    public void pausePlayer(MusicPlayer.OnPauseListener listener) {
        if (null == player) {
            return;
        }
        player.pause(listener);
        playButton.setImageResource(R.drawable.music_play);
    }

    public void setClipStart(long start) {
        // Changing the trim rewinds to 0, which also redraws the time text through seekTo.
        clip.setStartTime(start);
        seekTo(0);
    }

    public void setClipEnd(long end) {
        clip.setEndTime(end);
        seekTo(0);
    }

    /**
     * Draws the disk at its intrinsic size and centres the icon on it, scaled to 88dp wide with
     * its aspect ratio kept. For example, a 300x300 disk at density 2 gives a width of 176. A
     * 100x50 icon then gets a height of 88, placed at left (300-176)/2 = 62 and top (300-88)/2 =
     * 106.
     */
    private Bitmap createCoverBitmap(int rId) {
        Resources res = getResources();
        Drawable disk = res.getDrawable(R.drawable.disk);
        int dmWidth = disk.getIntrinsicWidth();
        int dmHeight = disk.getIntrinsicHeight();
        Bitmap coverBitmap = Bitmap.createBitmap(dmWidth, dmHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(coverBitmap);
        disk.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        disk.draw(canvas);
        Bitmap albumCover = BitmapFactory.decodeResource(res, rId);
        float cmWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, res.getDisplayMetrics());
        float cmHeight = cmWidth / albumCover.getWidth() * albumCover.getHeight();
        float left = (dmWidth - cmWidth) / 2;
        float top = (dmHeight - cmHeight) / 2;
        Rect src = new Rect(0, 0, albumCover.getWidth(), albumCover.getHeight());
        RectF dst = new RectF(left, top, left + cmWidth, top + cmHeight);
        canvas.drawBitmap(albumCover, src, dst, null);
        return coverBitmap;
    }

    private void updateTimeText(long current, long total) {
        String time1 = FormatUtils.formatDurationFromMicros(current);
        String time2 = FormatUtils.formatDurationFromMicros(total);
        // Renders as "current/total", using the default locale.
        String timeText = String.format(Locale.getDefault(), "%s/%s", time1, time2);
        durationView.setText(timeText);
    }

    private void seekTo(long msec) {
        if (null == player) {
            return;
        }
        player.seek(msec);
        // Does nothing when there is no player. Otherwise it refreshes the text with the player's
        // own duration.
        updateTimeText(msec, player.getDuration());
    }

    @Override
    public void onFinish(MusicPlayer mediaPlayer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekTo(0);
                pausePlayback();
                coverImage.setAngle(0);
            }
        });
    }

    @Override
    public void onProgress(MusicPlayer mediaPlayer, final long current, final long total) {
        // Each progress callback updates the time and turns the cover a further 1.0 on the UI
        // thread, so the spin rate follows how often the player reports.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTimeText(current, total);
                coverImage.setAngle(coverImage.getAngle() + 1.0f);
            }
        });
    }
}
