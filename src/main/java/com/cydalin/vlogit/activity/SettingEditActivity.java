/*
 * Edits one setting picked by the intentFlag extra: 0 and 1 show a seek bar for photo or
 * transition duration, while 2 and 3 show resolution or background options in a RecyclerView
 * through SettingAdapter. Every seek bar move or list tap writes straight to PreferenceStore, and
 * duration and background changes also go to NLEConfig, so there is no save step; SettingActivity
 * rereads the stored values in onResume. initViews must run before initData, which uses its views,
 * and a missing flag throws.
 */
package com.cydalin.vlogit.activity;

import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.SettingAdapter;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class SettingEditActivity extends BaseActivity implements View.OnClickListener, ItemListener {
    private CardView cardView;
    private ImageView backImage;
    private TextView titleText;
    private View durationLayout;
    private TextView durationText;
    private RecyclerView recyclerView;
    private SeekBar durationSeekBar;
    /**
     * Holds the intentFlag for the life of the screen; the seek bar listener and onItemClick both
     * branch on it.
     */
    private int editMode;
    private SettingAdapter optionAdapter;

    @Override
    protected void initData() {
        // A missing extra gives -1 and throws; any other value outside 0 to 3 passes the switch
        // and leaves the screen unset.
        editMode = getIntent().getIntExtra("intentFlag", -1);
        if (editMode != -1) {
            switch (editMode) {
                case 0: { // photo_duration_layout
                    recyclerView.setVisibility(View.GONE);
                    titleText.setText(R.string.photo_duration);
                    int duration = PreferenceStore.getInt("photo_duration", 5_000_000);
                    durationText.setText(getString(R.string.seconds, duration / 1_000_000d));
                    // Progress p maps to 100,000 + 100,000 × p, so 0 to 99 spans 100,000 to
                    // 10,000,000, shown as 0.1 to 10 seconds. The default 5,000,000 gives
                    // (5,000,000 − 100,000) / 100,000 = 49, which maps back to 5,000,000; integer
                    // division drops any remainder.
                    durationSeekBar.setMax(99);
                    durationSeekBar.setProgress((duration - 100_000) / 100_000);
                    break;
                }
                case 1: { // transition_duration_layout
                    recyclerView.setVisibility(View.GONE);
                    titleText.setText(R.string.transition_duration);
                    int duration = PreferenceStore.getInt("transition_duration", 1_000_000);
                    durationText.setText(getString(R.string.seconds, duration / 1_000_000d));
                    // Same scheme starting at 200,000: 0 to 28 spans 200,000 to 3,000,000, and the
                    // default 1,000,000 gives progress 8.
                    durationSeekBar.setMax(28);
                    durationSeekBar.setProgress((duration - 200_000) / 100_000);
                    break;
                }
                case 2: { // video_resolution_layout
                    durationLayout.setVisibility(View.GONE);
                    titleText.setText(R.string.setting_resolution);
                    // These labels, trailing spaces included, must match the strings onItemClick
                    // compares and the labels SettingActivity shows.
                    List<String> items = new ArrayList<>();
                    items.add("Low (640*360) ");
                    items.add("Medium (960*540) ");
                    items.add("HD (1280*720) ");
                    items.add("FULL HD (1920*1080) ");
                    optionAdapter = new SettingAdapter(this, items, editMode);
                    optionAdapter.setItemClickListener(this);
                    recyclerView.setAdapter(optionAdapter);
                    break;
                }
                case 3: { // background_layout
                    durationLayout.setVisibility(View.GONE);
                    titleText.setText(R.string.video_background);
                    List<String> items = new ArrayList<>();
                    items.add("Blur");
                    items.add("Black");
                    optionAdapter = new SettingAdapter(this, items, editMode);
                    optionAdapter.setItemClickListener(this);
                    recyclerView.setAdapter(optionAdapter);
                    break;
                }
            }
        } else {
            throw new RuntimeException("intent flag invalid");
        }
        // Modes 0 and 1 hide the recycler, so the card drops compat padding and corner-overlap
        // prevention only when a list is shown.
        if (recyclerView.getVisibility() == View.VISIBLE) {
            cardView.setPreventCornerOverlap(false);
            cardView.setUseCompatPadding(false);
        }
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value,
                                          boolean fromUser) {
                if (editMode == 0) {
                    value = 100_000 + 100_000 * value;
                    String durationStr = getString(R.string.seconds, value / 1_000_000d);
                    durationText.setText(durationStr);
                    NLEConfig.setImageDuration(value);
                    PreferenceStore.setInt("photo_duration", value);
                } else if (editMode == 1) {
                    value = 200_000 + 100_000 * value;
                    String durationStr = getString(R.string.seconds, value / 1_000_000d);
                    durationText.setText(durationStr);
                    NLEConfig.setTransitionDuration(value);
                    PreferenceStore.setInt("transition_duration", value);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_setting_edit);
        titleText = (TextView) findViewById(R.id.setting_edit_title_text);
        durationText = (TextView) findViewById(R.id.duration_time);

        backImage = (ImageView) findViewById(R.id.setting_edit_back_image);
        cardView = (CardView) findViewById(R.id.setting_edit_card_view);

        durationLayout = findViewById(R.id.duration_layout);
        recyclerView = (RecyclerView) findViewById(R.id.setting_edit_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        durationSeekBar = (SeekBar) findViewById(R.id.duration_seekbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_edit_back_image:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter's data and drops the reference, when a list mode created one.
        if (optionAdapter != null) {
            optionAdapter.clear();
            optionAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int pos) {
        // Maps the tapped label to its stored X form; any label not matched, Medium included,
        // stores 960X540.
        if (editMode == 2) {
            String resolution = optionAdapter.getItem(pos);
            if ("FULL HD (1920*1080) ".equals(resolution)) {
                PreferenceStore.setString("video_resolution", "1920X1080");
            } else if ("HD (1280*720) ".equals(resolution)) {
                PreferenceStore.setString("video_resolution", "1280X720");
            }else if ("Low (640*360) ".equals(resolution)) {
                PreferenceStore.setString("video_resolution", "640X360");
            }else{
                PreferenceStore.setString("video_resolution", "960X540");
            }
        } else if (editMode == 3) {
            // The label itself is stored, which SettingActivity compares against Blur; Black sets
            // NLEConfig background mode 1, anything else mode 0.
            String background = optionAdapter.getItem(pos);
            if ("Black".equals(background)) {
                NLEConfig.setBackgroundMode(1);
            } else {
                NLEConfig.setBackgroundMode(0);
            }
            PreferenceStore.setString("background", background);
        }
        // Rebinds every row after the stored choice changes; optionAdapter exists only in modes 2
        // and 3, the only modes that register this click listener.
        optionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(View v, int pos) {

    }
}
