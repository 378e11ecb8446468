package com.cydalin.vlogit.editor.panel;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.ColorSnapshot;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.GeometryUtils;
import com.cydalin.vlogit.view.AdjustBar;

import java.util.ArrayList;

/**
 * A fragment for color adjustment.
 */
public class AdjustmentPanel extends BasePanel {

    /** A holding array for the seek bars to adjust. */
    private AdjustBar[] adjustBars = new AdjustBar[6];
    /** A holding array for the icon views that represents the adjust bars. */
    private TextView[] iconViews = new TextView[6];
    /** A holding array for the value views that represents the adjust bars. */
    private TextView[] valueViews = new TextView[6];
    /** The selected <code>NLEClip</code> to adjust. */
    private NLEClip currentClip;
    /** Initial adjustment values. */
    private ArrayList<ColorSnapshot> adjustedClips;

    /**
     * Creates an <code>AdjustmentPanel</code>.
     */
    public AdjustmentPanel(MainActivity activity, MediaClip project, RelativeLayout container) {
        super(activity, project, container, R.layout.fragment_adjustment);
    }

    /**
     * Passing true snapshots every clip of track 0, and passing false restores them. Snapshots are
     * matched to clips by index only.
     */
    private void syncClips(boolean capturing) {
        NLEClipManager manager = NLEClipManager.getInstance();

        ArrayList<NLEClip> videoClips = manager.getClips(NLEType.TRACK_TYPE_VIDEO);
        int size = videoClips.size();
        if (capturing) {
            // Remember the initial values of every clip.
            adjustedClips = new ArrayList<ColorSnapshot>(size);
            for (int i = 0; i < size; ++i) {
                ColorSnapshot snapshot = new ColorSnapshot();
                snapshot.capture(videoClips.get(i));
                adjustedClips.add(snapshot);
            }
        }
        else {
            // Only the first min(size, snapshots) clips are restored.
            size = Math.min(size, adjustedClips.size());
            for (int i = 0; i < size; ++i) {
                adjustedClips.get(i).apply(videoClips.get(i));
            }
            // The list is cleared so that a second restore changes nothing.
            adjustedClips.clear();        }
    }

    private void clearSeekListeners() {
        for (int i = 0; i < 6; i++) {
            adjustBars[i].setOnSeekBarChangeListener(null);
        }
    }

    @Override
    protected void loadData() {
        super.loadData();

        setTitle(R.string.adjustment);

        activity.startPlayback();

        // Values are captured before the bars are filled from the clip.
        syncClips(true);
        loadSelectedClip();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        AdjustBar.OnSeekBarChangeListener adjustListener = new AdjustBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(AdjustBar bar, int progress, boolean fromUser) {
                // The bar's midpoint is zero. For example, with max 200 the midpoint is 100, and
                // progress 150 gives +0.5.
                int maximum = bar.getMax() >> 1;
                float argument = (float) (progress - maximum) / maximum;

                int index = (int) bar.getTag();
                updateValueText(index, argument);
                if (currentClip != null) {
                    applyAdjustment(currentClip, index, argument);
                }

                activity.startPlayback();
            }

            @Override
            public void onStopTrackingTouch(AdjustBar bar) {
                updateBarState(bar, false);
            }

            @Override
            public void onStartTrackingTouch(AdjustBar bar) {
                updateBarState(bar, true);
            }
        };

        for (int i = 0; i < 6; ++i) {
            adjustBars[i].setOnSeekBarChangeListener(adjustListener);
        }
    }

    @Override
    protected void findViews() {
        super.findViews();

        // Each triple holds an icon, text and bar, in the field order used by applyAdjustment.
        int[] ids = new int[] { R.id.icon_brightness, R.id.text_brightness, R.id.bar_brightness,
                                R.id.icon_contrast,   R.id.text_contrast,   R.id.bar_contrast,
                                R.id.icon_saturation, R.id.text_saturation, R.id.bar_saturation,
                                R.id.icon_temperature,R.id.text_temperature,R.id.bar_temperature,
                                R.id.icon_sharpness,  R.id.text_sharpness,  R.id.bar_sharpness,
                                R.id.icon_vignette,   R.id.text_vignette,   R.id.bar_vignette };

        for (int i=0; i < 6; ++i) {
            iconViews[i] = (TextView) container.findViewById(ids[i * 3]);
            valueViews[i] = (TextView) container.findViewById(ids[i * 3 + 1]);
            adjustBars[i] = (AdjustBar) container.findViewById(ids[i * 3 + 2]);
            // The tag gives the field index read in the listener and in updateBarState.
            adjustBars[i].setTag(i);    // To correlate them
        }
    }

    @Override
    public void loadSelectedClip() {
        project = activity.getSelectedClip();
        currentClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, project.getLabel());
        // With no clip on track 0 the bars keep their previous values.
        if (currentClip == null) {
            return;     // A clean exit
        }

        setBarValue(0, currentClip.getBrightness());
        setBarValue(1, currentClip.getContrast());
        setBarValue(2, currentClip.getSaturation());
        setBarValue(3, currentClip.getTemprature());
        setBarValue(4, currentClip.getSharpness());
        setBarValue(5, currentClip.getVignette());
    }

    /**
     * Restore initial color adjustment.
     */
    @Override
    public void release() {
        // Listeners are removed first, so bar changes stop reaching currentClip before the
        // restore.
        clearSeekListeners();

        syncClips(false);

        if (activity != null) {
            activity.startPlayback();
        }

        super.release();
    }

    @Override
    protected void confirm() {
        clearSeekListeners();
        super.confirm();
    }

    /**
     * Updates the UI when a adjustment bar is touched or being pressed.
     */
    private void updateBarState(AdjustBar bar, boolean picked) {
        int[] textIds = new int[] {R.string.brightness, R.string.contrast,   R.string.saturation,
                                   R.string.temperature,R.string.sharpness,  R.string.vignette };
        int[] iconIds = new int[] {R.drawable.adjust_brightness, R.drawable.adjust_contrast,
                                   R.drawable.adjust_saturation, R.drawable.adjust_temperature,
                                   R.drawable.adjust_sharpness,  R.drawable.adjust_vignette };

        int index = (int) bar.getTag();
        TextView view = iconViews[index];
        view.setSelected(picked);
        valueViews[index].setVisibility(picked ? View.VISIBLE : View.INVISIBLE);

        if (picked) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            view.setText(textIds[index]);
        }
        else {
            Drawable drawable = activity.getResources().getDrawable(iconIds[index]);

            drawable.mutate();

            // The icon is tinted only when the bar is off its midpoint, meaning the value is
            // non-zero.
            if (bar.getProgress() != bar.getMax() >> 1) {
                int color = activity.getResources().getColor(R.color.mainColorRed);
                drawable = DrawableCompat.wrap(drawable.getConstantState().newDrawable());
                DrawableCompat.setTint(drawable, color);
            }

            view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            view.setText(null);
        }
    }

    private void updateValueText(int index, float value) {
        // Formats the value as a signed percentage. For example, 0.25 gives "+25%".
        valueViews[index].setText(String.format(activity.getResources().getConfiguration().locale,
                "%+3d%%", Math.round(value * 100)));
    }

    /**
     * Applies a value to the specified NLEClip field
     * @param clip The clip to operate.
     * @param field An integer that is the id of the target field, in the order: brightness,
     * contrast, saturation, temperature, sharpness, and vignette.
     * @param value  A value to apply to the field.
     */
    private static void applyAdjustment(NLEClip clip, int field, float value) {
        float absolute = Math.abs(value);
        if (field == 0) {
            // Brightness is stored at 0.52 times the bar value. For example, a bar value of 1.0 is
            // stored as 0.52. setBarValue divides by 0.52 to reverse this.
            value *= 0.52f;
        }

        // A value near zero is stored as a marker value, which setBarValue shows as zero.
        if (absolute <= 0.001f) {
            value = 1.2334456E07F;
        }

        switch (field) {
            case 0:
                clip.setBrightness(value);
                break;
            case 1:
                clip.setContrast(value);
                break;
            case 2:
                clip.setSaturation(value);
                break;
            case 3:
                clip.setTemprature(value);
                break;
            case 4:
                clip.setSharpness(value);
                break;
            case 5:
                clip.setVignette(value);
                break;
        }
    }

    /**
     * Initializes an <code>AdjustBar</code> to display a value.
     *
     * @param value The value to display, which should be in -1..+1. This should be the obtained
     * from <code>NLEClip</code>.
     */
    private void setBarValue(int index, float value) {
        AdjustBar bar = adjustBars[index];
        int maximum = bar.getMax() >> 1;

        if (value == 1.2334456E07F) {
            value = 0.0f;
        }

        // For brightness, its display range is narrower than the whole range -1..1. So scaling is needed
        if (index == 0) {
            // The stored brightness is divided by 0.52 and clamped. For example, 0.26 shows as
            // 0.5.
            value = GeometryUtils.clamp(value / 0.52f, -1.0f, 1.0f);
        }

        // Progress is (1 + value) * half max. A value of -1 gives 0 and a value of 0 gives the
        // midpoint.
        bar.setProgress(Math.round((1.0f + value) * maximum));
        updateBarState(bar, false);
        updateValueText(index, value);
    }
}
