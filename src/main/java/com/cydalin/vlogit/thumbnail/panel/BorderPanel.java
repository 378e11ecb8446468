/*
 * Edits the border colour and width of the thumbnail's DrawView through a colour bar and a width
 * seek bar. setup() runs findViews, loadState and bindListeners in that order, so the seek bar's
 * range of 0 to 10 is set before loadState moves it, and the listeners attach only after the first
 * values are written. Widths are kept as steps of 5: the seek bar and text show the step, and the
 * DrawView gets the step times 5. onShow writes back the colour and width that loadState read.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.CircleView;
import com.cydalin.vlogit.view.ColorSeekBar;
import com.cydalin.vlogit.view.DrawView;

/**
 * Panel providing border style editing.
 */
public class BorderPanel extends ThumbnailPanel {
    private ColorSeekBar colorBar;
    private SeekBar widthSeekBar;
    private CircleView colorPreview;
    private TextView widthText;
    private DrawView drawView;
    /**
     * Width step shown on the seek bar; the DrawView's border width is this value times 5.
     */
    private int width = 5;
    /**
     * Border colour and width as read in loadState; onShow writes these back to the DrawView and
     * the preview.
     */
    private int borderColor;
    private int borderWidth;

    public BorderPanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        super(activity, layout, root);
    }

    @Override
    protected void loadState() {
        drawView = activity.getDrawView();
        borderColor = drawView.getBorderColor();
        borderWidth = drawView.getBorderWidth();
        // A colour of 0 counts as unset and is replaced by the default thumbnail colour.
        if (drawView.getBorderColor() == 0) {
            drawView.setBorderColor(ContextCompat.getColor(activity, R.color.thumbDefaultColor));
        } else {
            drawView.setBorderColor(drawView.getBorderColor());
        }
        // A width of 0 also counts as unset and gives step 5, which is border 25; otherwise the
        // stored width is divided back into steps, so 30 gives 6. Integer division drops the
        // remainder, so 32 also gives 6 and is written back as 30 below.
        if (drawView.getBorderWidth() == 0) {
            width = 5;
        } else {
            width = drawView.getBorderWidth() / 5;
        }

        colorBar.setSelecteColor(drawView.getBorderColor());

        drawView.setBorderWidth(width*5);
        widthSeekBar.setProgress(width );
        widthText.setText(FormatUtils.formatInt(width ));
    }

    @Override
    protected void bindListeners() {
        colorBar.setColorsUpdateListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                // drawView is null after release(), so callbacks arriving after that change
                // nothing.
                if (drawView != null) {
                    drawView.setBorderColor(color);
                    colorPreview.setBackgroundColor(color);
                }
            }
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // Progress is the step itself here: progress 4 gives border width 20 and text 4.
                 if (drawView != null) {
                    drawView.setBorderWidth(progress * 5);
                    widthText.setText(FormatUtils.formatInt(progress ));
                }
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
        colorBar = (ColorSeekBar) findView(R.id.color_seekbar);
        widthSeekBar = (SeekBar) findView(R.id.color_width_seekbar);
        colorPreview = (CircleView) findView(R.id.color_image);
        widthSeekBar.setMax(10);
        widthText = (TextView) findView(R.id.width_text);
    }

    @Override
    public void onShow() {
        colorPreview.setBackgroundColor(borderColor);
        if (drawView != null) {
            drawView.setBorderWidth(borderWidth);
            drawView.setBorderColor(borderColor);
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public void release() {
        super.release();
        drawView = null;

    }

}
