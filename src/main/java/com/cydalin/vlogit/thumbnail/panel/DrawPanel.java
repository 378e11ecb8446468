/*
 * Lets the user draw freehand strokes on the thumbnail's DrawView, choose paint colour and width,
 * and step through undo and redo. loadState copies the view's stroke list and paint settings, and
 * onShow writes those copies back to the view. The width seek bar runs 0 to 9 and maps to steps 1
 * to 10, each step adding 5 to the paint width. The enabled state of the undo and redo buttons is
 * refreshed after each finished stroke and after each button tap.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.data.ShapePath;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.view.CircleView;
import com.cydalin.vlogit.view.ColorSeekBar;
import com.cydalin.vlogit.view.DrawView;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel providing freehand drawing on the thumbnail.
 */
public class DrawPanel extends ThumbnailPanel implements View.OnClickListener {
    private ColorSeekBar colorBar;
    private SeekBar widthSeekBar;
    private TextView sizeText;
    private CircleView colorPreview;
    private DrawView drawView;
    private TextView undoText, redoText;
    private int paintColor, paintWidth;
    /**
     * Stroke list copied in loadState into a new list, so strokes later added to the view's own
     * list are not in it.
     */
    private List<ShapePath> drawData;

    /**
     * Width step; the paint width is this value times 5.
     */
    private int width = 5;

    public DrawPanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        super(activity, layout, root);
    }

    @Override
    protected void loadState() {
        drawView = activity.getDrawView();
        drawData = new ArrayList<>();
        if (drawView.getDrawDataList() != null)
            drawData.addAll(drawView.getDrawDataList());
        // A last draw colour of 0 counts as unset and falls back to the layoutTextBgClick colour.
        int color = ContextCompat.getColor(activity, R.color.layoutTextBgClick);
        if (drawView.getLastDrawColor() != 0) {
            color = drawView.getLastDrawColor();
        }
        // A last width of 0 means unset and gives step 5; otherwise the width is divided into
        // steps, so 40 gives step 8.
        if (drawView.getLastDrawWidth() == 0) {
            width = 5;
        } else {
            width = drawView.getLastDrawWidth() / 5;
        }

        drawView.setPaintColor(color);
        colorBar.setSelecteColor(color);
        drawView.setPaintWidth(width * 5);
        // The seek bar is zero-based: step 8 is progress 7, and onProgressChanged adds the 1 back.
        widthSeekBar.setProgress(width - 1);

        sizeText.setText(FormatUtils.formatInt(width));

        paintColor = color;
        paintWidth = width * 5;

        updateButtons();
    }

    @Override
    protected void bindListeners() {
        redoText.setOnClickListener(this);
        undoText.setOnClickListener(this);
        colorBar.setColorsUpdateListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                if (drawView != null) {
                    drawView.setPaintColor(color);
                    colorPreview.setBackgroundColor(color);
                }
            }
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (drawView != null) {
                    // Progress 0 to 9 becomes step 1 to 10, so paint width ranges from 5 to 50.
                    int intProgress = progress + 1;
                    drawView.setPaintWidth(intProgress * 5);
                    sizeText.setText(FormatUtils.formatInt(intProgress));
                }
            }
        });
        // Refreshes the undo and redo buttons after every completed stroke.
        drawView.setDrawListener(new DrawView.OnStrokeFinishListener() {
            @Override
            public void onStrokeFinished() {
                updateButtons();
            }
        });
    }

    @Override
    protected void findViews() {
        colorBar = (ColorSeekBar) findView(R.id.color_seekbar);
        widthSeekBar = (SeekBar) findView(R.id.color_width_seekbar);
        colorPreview = (CircleView) findView(R.id.color_image);
        widthSeekBar.setMax(9);
        redoText = (TextView) findView(R.id.draw_redo);
        undoText = (TextView) findView(R.id.draw_undo);
        sizeText = (TextView) findView(R.id.size_text);
    }

    /**
     * Enables redo only when the DrawView reports something to redo, and undo only when it holds
     * draw data; the view is read through the activity, not through the drawView field.
     */
    public void updateButtons() {
        if (activity.getDrawView().canRedo()) {
            redoText.setEnabled(true);
        } else {
            redoText.setEnabled(false);
        }

        if (activity.getDrawView().hasDrawData()) {
            undoText.setEnabled(true);
        } else {
            undoText.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.draw_undo:
                activity.getDrawView().undo();
                break;
            case R.id.draw_redo:
                activity.getDrawView().redo();
        }
        // Runs for any clicked view, so the buttons reflect the state left by undo or redo.
        updateButtons();
    }

    @Override
    public void onShow() {
        colorBar.setSelecteColor(paintColor);
        if (drawView != null) {
            drawView.setPaintColor(paintColor);
            drawView.setPaintWidth(paintWidth);
            // Hands the view the stroke list copied in loadState, together with the saved paint
            // colour and width.
            drawView.setDrawDataList(drawData);
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public void release() {
        super.release();
        // Clears the stroke listener so the DrawView no longer calls back into this panel.
        if (drawView != null) {
            drawView.setDrawListener(null);
            drawView = null;
        }
        redoText.setOnClickListener(null);
        undoText.setOnClickListener(null);
    }
}
