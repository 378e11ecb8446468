/*
 * Edits the current video clip's volume and its fade-in and fade-out flags. findViews looks the
 * clip up in NLEClipManager by clipData's label and stores its starting values before finding the
 * views. loadData shows those values, so it needs findViews to have run. The seek bar and switches
 * write straight to the NLEClip on every change, so confirm has nothing left to do and revert
 * writes the stored values back.
 */
package com.cydalin.vlogit.clipedit;

import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ClipEditActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.FormatUtils;

public class VolumePanel extends BaseClipPanel implements CompoundButton.OnCheckedChangeListener {

    private SeekBar volumeSeekBar;//音量
    private TextView volumeSizeText;//音量大小
    private SwitchCompat fadeInSwitch;//渐入
    private SwitchCompat fadeOutSwitch;//渐出
    private TextView volumeStateText;//音量状态

    private NLEClip clip;
    /**
     * Values read from the clip in findViews and never changed afterwards, so revert can restore
     * them.
     */
    private boolean fadeIn;
    private boolean fadeOut;
    private int volume;
    private String volumeLabel;

    public VolumePanel(ClipEditActivity activity, MediaClip clip, int layoutId, ViewGroup container) {
        super(activity, clip, layoutId, container);
    }

    /**
     * Confirming leaves the clip as it is.
     */
    @Override
    public void confirm() {

    }

    @Override
    protected void loadData() {
        // Progress runs from 0 to 200 and is shown as progress / 100, so a volume of 150 passes
        // 1.5 to formatPercent.
        volumeSeekBar.setMax(200);//设置音量最大范围
        volumeSeekBar.setProgress(volume);//设置音量
        volumeSizeText.setText(FormatUtils.formatPercent(volume / 100f));//设置媒体音量大小
        // The label is kept in a field so the seek-bar listener can show it again when the volume
        // moves off zero.
        volumeLabel = activity.getString(R.string.volume);//音量
        volumeStateText.setText(volumeLabel);
        fadeInSwitch.setChecked(fadeIn);
        fadeOutSwitch.setChecked(fadeOut);
    }

    @Override
    protected void bindListeners() {
        fadeInSwitch.setOnCheckedChangeListener(this);
        fadeOutSwitch.setOnCheckedChangeListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 switches the state text to the mute string, and any other value shows
                // the volume label.
                if(progress == 0){
                    volumeStateText.setText(activity.getString(R.string.mute));
                } else {
                    volumeStateText.setText(volumeLabel);
                }
                // The value is also applied to the clip right away, whether or not the change came
                // from the user, since fromUser is not checked.
                volumeSizeText.setText(FormatUtils.formatPercent(progress / 100f));
                //设置当前volume大小
                clip.setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void findViews() {
        clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipData.getLabel());
        // These reads happen before any view is looked up, and revert later writes exactly these
        // values back.
        volume = clip.getVolume();
        fadeIn = clip.isFadeIn();
        fadeOut = clip.isFadeOut();

        volumeSeekBar = (SeekBar) findView(R.id.volume_seekbar);
        fadeInSwitch = (SwitchCompat) findView(R.id.volume_switch_in);
        fadeOutSwitch = (SwitchCompat) findView(R.id.volume_switch_out);
        volumeStateText = (TextView) findView(R.id.volume_state);
        volumeSizeText = (TextView) findView(R.id.volume_size);
    }

    /**
     * 切换状态
     * @param isChecked true开 false 关
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.volume_switch_in:
                // Each switch writes its state to the clip at once, and other view ids are
                // ignored.
                clip.setFadeIn(isChecked);

                break;
            case R.id.volume_switch_out:
                clip.setFadeOut(isChecked);
                break;
        }
    }

    @Override
    public void revert() {
        // Undoes the live edits by writing back the values captured in findViews.
        clip.setVolume(volume);
        clip.setFadeIn(fadeIn);
        clip.setFadeOut(fadeOut);
    }
}
