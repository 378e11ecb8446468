/*
 * Caption colour editor with four tabs (text, border, shadow, background) that share one colour
 * slider, a preview circle and a "no colour" control, plus a 0 to 100 width slider that is shown
 * only for border and shadow. The chosen tab's tag is kept in selectedType. Every colour or width
 * change is routed by that value to the matching setter on captionClip, and the host activity is
 * then asked to redraw or play. setCaptionClip and refresh re-run setSelected so the controls
 * mirror the clip's stored values; until a clip is set, slider moves change nothing on a clip.
 */
package com.cydalin.vlogit.captionstyle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.CircleView;
import com.cydalin.vlogit.view.ColorSeekBar;

public class CaptionColorPanel extends CaptionPanelBase implements View.OnClickListener {

    private LinearLayout tabLayout;                                    //条目布局
    /**
     * Index of the active tab: 0 text, 1 border, 2 shadow, 3 background. It equals the tab tags
     * set in initView and picks the branch in setCaptionColor, setCaptionWidth and setSelected.
     */
    private int selectedType;                                        //当前选择

    //条目
    private TextView textTab;
    private TextView borderTab;
    private TextView shadowTab;
    private TextView backgroundTab;

    private ColorSeekBar colorSeekBar;
    private TextView widthLabelText;                                    //区间

    private View widthLayout;
    private SeekBar widthSeekBar;

    private TextView widthValueText;
    private CircleView colorPreview;

    private ImageView noneColorButton;
    private ImageView noneColorImage;

    public CaptionColorPanel(Context context) {
        super(context);
    }

    /**
     * Runs from the CaptionPanelBase constructor, so captionClip is still null here;
     * setSelected(0) only records the text tab, and the controls are filled later by
     * setCaptionClip.
     */
    @Override
    protected void initView() { //初始化

        LayoutInflater.from(context).inflate(R.layout.fragment_title_colour, this, true);

        //文本颜色
        textTab = (TextView) findViewById(R.id.title_text);                //文本
        // The tag doubles as the tab index: onClick passes it to setSelected, which compares it
        // with each child of tabLayout.
        textTab.setTag(0);                                            //区分类型

        //文字边框
        borderTab = (TextView) findViewById(R.id.title_border);
        borderTab.setTag(1);

        //文字阴影
        shadowTab = (TextView) findViewById(R.id.title_shadow);
        shadowTab.setTag(2);

        //文字背景
        backgroundTab = (TextView) findViewById(R.id.title_background);
        backgroundTab.setTag(3);

        //顶部菜单
        tabLayout = (LinearLayout) findViewById(R.id.title_layout);

        //颜色选框
        colorSeekBar = (ColorSeekBar) findViewById(R.id.colour_seekbar);

        //范围
        widthLayout = findViewById(R.id.colour_width_layout);

        //范围数值
        widthValueText = (TextView) findViewById(R.id.colour_width_size);

        //范围 进度条
        widthSeekBar = (SeekBar) findViewById(R.id.colour_width_seekbar);

        //返回的颜色
        colorPreview = (CircleView) findViewById(R.id.color_image);

        //没有颜色时选中
        noneColorButton = (ImageView) findViewById(R.id.color_none);

        //选中无色那个箭头图案
        noneColorImage = (ImageView) findViewById(R.id.color_image_none);

        widthLabelText = (TextView) findViewById(R.id.colour_width_text);

        widthLayout.setVisibility(View.GONE);

        // Listeners are bound before the slider is moved to 100, so that setProgress already goes
        // through onProgressChanged; with no clip yet, setCaptionWidth changes no clip values.
        bindListeners();

        widthSeekBar.setMax(100);              //范围
        widthSeekBar.setProgress(100);         //范围滑动条位置

        setSelected(0);                        //开始 默认 文字 选中

        widthValueText.setText(FormatUtils.formatInt(widthSeekBar.getProgress()));
    }

    //点击事项
    private void bindListeners() {
        textTab.setOnClickListener(this);
        borderTab.setOnClickListener(this);
        shadowTab.setOnClickListener(this);
        backgroundTab.setOnClickListener(this);
        noneColorButton.setOnClickListener(this);

        colorSeekBar.setColorsUpdateListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                setCaptionColor(color);                            //返回颜色的监听
            }
        });

        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                widthValueText.setText(FormatUtils.formatInt(progress));

                // The raw 0 to 100 progress is shown as it is; setCaptionWidth scales it to clip
                // units.
                setCaptionWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Writes the colour to the attribute of the current tab, updates the preview and the "no
     * colour" button, then refreshes playback. Without a clip it returns before touching any view.
     */
    private void setCaptionColor(int color) {
        if (captionClip == null) {
            return;
        }

        colorPreview.setBackgroundColor(color);

        switch (selectedType) {
            case 0: //文本颜色
                captionClip.setTextColor(color);
                break;
            case 1: //边框
                captionClip.setTextBorderColor(color);
                break;

            case 2: //阴影
                captionClip.setTextShadowColor(color);
                break;

            case 3: //背景
                captionClip.setTextBackgroundColor(color);
                break;
        }

        // Colour 0 means no colour, which hides the button; any other value brings the button back
        // on the border, shadow and background tabs.
        setNoneVisible(color != 0); //无色

        // A ThumbnailActivity host only re-renders the current frame and a MainActivity host
        // starts playback; any other context gets no refresh.
        if (context instanceof ThumbnailActivity) {
            ((ThumbnailActivity) context).getMediaView().getMediaPlayer().requestUpdate();
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).startPlayback();
        }
    }

    //设置边框宽度或阴影范围
    private void setCaptionWidth(float width) {
        // A null clip maps to -1 so no case runs, and the text and background tabs match no case
        // either. Border width is progress / 2 (progress 100 gives 50); shadow dx, dy and radius
        // all take progress / 5 (progress 20 gives 4). setSelected and onClick apply the inverse
        // factors when loading the slider.
        switch (captionClip == null ? -1 : selectedType) {
            case 1: //边框
                captionClip.setTextBorderWidth(width / 2);
                break;

            case 2: //阴影
                captionClip.setTextShadowDx(width / 5);
                captionClip.setTextShadowDy(width / 5);
                captionClip.setTextShadowRadius(width / 5);
                break;
        }

        if (context instanceof ThumbnailActivity) {
            ((ThumbnailActivity) context).getMediaView().getMediaPlayer().requestUpdate();
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).startPlayback();
        }
    }

    //设置隐藏
    private void setImageNoneVisible(boolean visible) {
        // Showing the "none" marker also hides the button that picks no colour; hiding the marker
        // leaves the button as it was.
        if (visible) {
            noneColorImage.setVisibility(VISIBLE);
            noneColorButton.setVisibility(INVISIBLE);
        } else {
            noneColorImage.setVisibility(GONE);
        }
    }

    private void setNoneVisible(boolean visible) {
        // The text tab never shows the "no colour" button, whatever the colour.
        if (visible && (selectedType != 0)) {
            noneColorButton.setVisibility(VISIBLE);
            noneColorImage.setVisibility(GONE);
        } else {
            noneColorButton.setVisibility(INVISIBLE);
        }
    }

    //根据策往选择设置,文本边框 阴影 背景 默认选择的文本颜色
    private void setSelected(int index) {
        // Stored before the null checks, so a tab chosen before a clip exists takes effect once
        // refresh runs.
        selectedType = index;

        if (tabLayout == null || captionClip == null) {
            return;
        }

        // Relies on every child of tabLayout carrying an Integer tag, as the four tabs do; only
        // the child whose tag equals index is marked selected.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View view = tabLayout.getChildAt(i);

            if (view != null) {
                view.setSelected(((Integer) view.getTag()) == index);
            }
        }

        switch (selectedType) {
            case 0: //文本颜色
                noneColorButton.setVisibility(INVISIBLE);
                // For each tab, the preview, the colour slider and the "none" marker come from the
                // clip's stored colour for that attribute; a stored 0 shows the marker.
                setImageNoneVisible(captionClip.getTextColor() == 0);

                colorPreview.setBackgroundColor(captionClip.getTextColor());
                colorSeekBar.setSelecteColor(captionClip.getTextColor());
                break;

            case 1: //边框
                noneColorButton.setVisibility(VISIBLE);
                widthLabelText.setText(R.string.width);
                setImageNoneVisible(captionClip.getTextBorderColor() == 0); //透明色

                colorPreview.setBackgroundColor(captionClip.getTextBorderColor());
                colorSeekBar.setSelecteColor(captionClip.getTextBorderColor());

                // Inverse of the /2 in setCaptionWidth: a border width of 7.5 gives progress 15.
                widthSeekBar.setProgress((int) (captionClip.getTextBorderWidth() * 2));
                break;

            case 2: //阴影
                noneColorButton.setVisibility(VISIBLE);
                widthLabelText.setText(R.string.range);
                setImageNoneVisible(captionClip.getTextShadowColor() == 0);

                colorPreview.setBackgroundColor(captionClip.getTextShadowColor());
                colorSeekBar.setSelecteColor(captionClip.getTextShadowColor());
                break;

            case 3: //背景
                noneColorButton.setVisibility(VISIBLE);
                setImageNoneVisible(captionClip.getTextBackgroundColor() == 0);

                colorPreview.setBackgroundColor(captionClip.getTextBackgroundColor());
                colorSeekBar.setSelecteColor(captionClip.getTextBackgroundColor());

                break;
        }

        if (context instanceof ThumbnailActivity) {
            ((ThumbnailActivity) context).getMediaView().getMediaPlayer().requestUpdate();
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).startPlayback();
        }
    }

    //点击回调
    @Override
    public void onClick(View view) {
        // Tab clicks call setSelected and then show the width row only for border and shadow.
        // Reloading the slider from the clip fires onProgressChanged, which writes the scaled
        // value back.
        switch (view.getId()) {

            case R.id.title_text: //文本
                setSelected((Integer) view.getTag());
                widthLayout.setVisibility(View.GONE);
                break;

            case R.id.title_border: //边框
                setSelected((Integer) view.getTag());
                if (captionClip != null) {
                    widthSeekBar.setProgress((int) (captionClip.getTextBorderWidth() * 2));
                }
                widthLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.title_shadow: //阴影
                setSelected((Integer) view.getTag());
                if (captionClip != null) {
                    // For example, a dy of 4 gives progress 20, which the listener then writes
                    // back through setCaptionWidth.
                    widthSeekBar.setProgress((int) (captionClip.getTextShadowDy() * 5));
                }
                widthLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.title_background: //背景
                setSelected((Integer) view.getTag());
                widthLayout.setVisibility(View.GONE);
                break;

            case R.id.color_none: //选择无色
                // The order matters: setCaptionColor(0) hides the button, and only then is the
                // "none" marker shown.
                setCaptionColor(0);
                setImageNoneVisible(true);
                break;
        }
    }

    //重画
    public void refresh() {
        // Re-applies the current tab so the controls pick up the clip's values; does nothing
        // without a clip.
        if (captionClip != null && selectedType != -1) {
            setSelected(selectedType);
        }
    }

    @Override
    public void setCaptionClip(NLECaptionClip clip) {
        // Unlike the base version, this reloads the controls straight away.
        this.captionClip = clip;

        refresh();
    }

}
