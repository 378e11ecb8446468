/*
 * Records finger strokes as ShapePath objects while drawing is enabled and repaints them with an
 * optional rectangular border. Each stroke's ShapePath holds its colour through setWidth and its
 * line width through setHeight, and the border reuses one ShapePath the same way. Strokes sit in
 * an ordered list that onDraw paints in order, with later strokes over earlier ones; undo and redo
 * move the newest stroke between that list and a redo list. saveToFile and loadFromFile write and
 * read the border, each stroke's points and a frame time as one JSON object.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.data.ShapePath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义涂鸦控件，可以设置边框颜色和宽度。
 */
public class DrawView extends View {

    /**
     * Stroke of the gesture in progress; it is already in drawDataList, so it shows while it
     * grows.
     */
    private ShapePath currentStroke;
    /**
     * Three separate Paint objects: drawPaint holds the pen settings copied into new strokes,
     * strokePaint is reset for each stored stroke in onDraw, and borderPaint draws the frame.
     */
    private Paint drawPaint, strokePaint, borderPaint;
    /**
     * Border settings, with the colour in the width field and the line width in the height field;
     * null until a border setter or loadFromFile creates it.
     */
    private ShapePath borderStroke;

    /**是否开始涂鸦*/
    private boolean drawEnabled = false;

    /**用来保存绘制过的线，每一条线对应一个{@linkplain ShapePath}*/
    private List<ShapePath> drawDataList;
    /**
     * Strokes taken off by undo, most recent last; null until the first undo.
     */
    private List<ShapePath> redoList;

    private OnStrokeFinishListener drawListener;

    public DrawView(Context context) {
        super(context);
        initPaints();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        drawPaint = getPaint();
        strokePaint = getPaint();
        borderPaint = getPaint();
    }

    private Paint getPaint() {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setDither(true);
        return paint;
    }

    /**
     * 用给定的绘制数据替换当前数据，并清空重做列表。
     */
    public void setDrawDataList(List<ShapePath> dataList) {
        // Has no effect while drawDataList is still null, as it is before the first stroke or
        // load; the items are copied into the existing list, so the caller's list itself is not
        // kept.
        if(drawDataList != null && dataList != null) {
            drawDataList.clear();
            drawDataList.addAll(dataList);
            if(redoList != null) {
                redoList.clear();
            }
            invalidate();
        }
    }

    public List<ShapePath> getDrawDataList() {
        // Returns the live list, or null before any stroke or load.
        return drawDataList;
    }


    public boolean hasDrawData() {
        return drawDataList != null && drawDataList.size() != 0;
    }

    /**
     * 恢复最近一次撤销的笔画
     */
    public void redo() {
        if (redoList != null && redoList.size() > 0) {
            ShapePath stroke = redoList.remove(redoList.size() - 1);
            drawDataList.add(stroke);
            invalidate();
        }
    }

    public boolean canRedo() {
        return redoList != null && redoList.size() != 0;
    }

    /**
     * Undo and redo are last in, first out: with strokes A, B, C, two undos leave [A] and a redo
     * list of [C, B], and one redo then restores B.
     */
    public void undo() {
        if (redoList == null) {
            redoList = new ArrayList<>();
        }

        if (drawDataList != null && drawDataList.size() > 0) {
            ShapePath stroke = drawDataList.remove(drawDataList.size() - 1);
            redoList.add(stroke);
            invalidate();
        }
    }

    public int getBorderColor() {
        if (borderStroke != null) {
            // The colour is kept in the ShapePath width field; 0 comes back when no border was
            // set.
            return borderStroke.getWidth();
        }
        return 0;
    }

    public int getBorderWidth() {
        if (borderStroke != null) {
            return borderStroke.getHeight();
        }
        return 0;
    }

    /**
     * Values of the newest stroke, or 0 when there is none; they can differ from the current pen
     * if it was changed after that stroke.
     */
    public int getLastDrawColor() {
        if (drawDataList != null && drawDataList.size() > 0) {
            return drawDataList.get(drawDataList.size() - 1).getWidth();
        }
        return 0;
    }

    public int getLastDrawWidth() {
        if (drawDataList != null && drawDataList.size() > 0) {
            return drawDataList.get(drawDataList.size() - 1).getHeight();
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawDataList != null) {
            // strokePaint takes each stroke's own stored colour and width, so one Paint serves
            // every stroke.
            for (int i = 0; i < drawDataList.size(); i++) {
                ShapePath stroke = drawDataList.get(i);
                strokePaint.setColor(stroke.getWidth());
                strokePaint.setStrokeWidth(stroke.getHeight());
                canvas.drawPath(stroke.getPath(), strokePaint);
            }
        }

        if (borderStroke != null) {
            borderPaint.setColor(borderStroke.getWidth());
            borderPaint.setStrokeWidth(borderStroke.getHeight());
            // A width of 0 is skipped because Paint treats stroke width 0 as a one-pixel hairline,
            // not as no line.
            if (borderPaint.getStrokeWidth() > 0) {
                // The stroke is centred on the view's edges, so half of the border width falls
                // outside the view bounds.
                canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With drawing off, touches get the default View handling and no stroke is made.
        if (!drawEnabled) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (drawDataList == null) {
                    drawDataList = new ArrayList<>();
                }
                // Each new stroke captures the current pen colour and width; the width is cast to
                // int, so 2.7 becomes 2.
                currentStroke = new ShapePath();
                currentStroke.setHeight((int) drawPaint.getStrokeWidth());
                currentStroke.setWidth(drawPaint.getColor());
                drawDataList.add(currentStroke);
                currentStroke.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Relies on ACTION_DOWN of the same gesture having set currentStroke.
                currentStroke.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (drawListener != null) {
                    drawListener.onStrokeFinished();
                }
                break;
            default:
        }
        // Redrawing after every event lets the stroke follow the finger.
        invalidate();
        // Returning true keeps the move and up events of the gesture coming here.
        return true;
    }

    /**
     * 设置边框颜色
     */
    public void setBorderColor(int color) {
        // Created by whichever border setter runs first; until setBorderWidth is called, the width
        // is whatever a new ShapePath holds, and onDraw skips the border unless it is above zero.
        if (borderStroke == null) {
            borderStroke = new ShapePath();
        }
        borderStroke.setWidth(color);
        invalidate();
    }

    /**
     * 设置边框宽度
     */
    public void setBorderWidth(int width) {
        if (borderStroke == null) {
            borderStroke = new ShapePath();
        }
        borderStroke.setHeight(width);
        invalidate();
    }

    /**
     * 设置是否开始涂鸦
     */
    public void setDraw(boolean draw) {
        // Only decides whether new touches draw; existing strokes stay visible either way.
        this.drawEnabled = draw;
    }

    /**
     * 添加一个涂鸦监听事件
     */
    public void setDrawListener(OnStrokeFinishListener listener) {
        drawListener = listener;
    }

    /**
     * 设置画笔颜色
     */
    public void setPaintColor(int color) {
        // Takes effect only for strokes started after this call, because each stroke keeps its own
        // colour and width.
        drawPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置画笔宽度
     */
    public void setPaintWidth(int size) {
        drawPaint.setStrokeWidth(size);
        invalidate();
    }

    /**
     * 将帧时间、边框和所有笔画保存为 JSON 数据文件
     */
    public void saveToFile(String outputFileName, long frameTimeMills) throws IOException, JSONException {
        // Writes frameTime, an optional borderData object with borderColor and borderWidth, and an
        // optional drawData array of objects with drawWidth, drawColor, pointX and pointY, the
        // same keys loadFromFile reads back.
        JSONObject rootObject = new JSONObject();
        //保存帧信息
        rootObject.put("frameTime", frameTimeMills);
        //保存边框信息
        if (borderStroke != null) {
            JSONObject borderObject = new JSONObject();
            borderObject.put("borderColor", borderStroke.getWidth());
            borderObject.put("borderWidth", borderStroke.getHeight());
            rootObject.put("borderData", borderObject);
        }

        //保存所有draw数据
        if (drawDataList != null) {
            JSONArray drawArray = new JSONArray();
            for (ShapePath stroke : drawDataList) {
                JSONObject object = new JSONObject();
                object.put("drawWidth", stroke.getHeight());
                object.put("drawColor", stroke.getWidth());
                JSONArray pointX = new JSONArray();
                // Coordinates go into two parallel arrays, and index i of pointX and pointY
                // together make the i-th point.
                for (Float x : stroke.getXPoints()) {
                    pointX.put(x.doubleValue());
                }
                object.put("pointX", pointX);

                JSONArray pointY = new JSONArray();
                for (Float y : stroke.getYPoints()) {
                    pointY.put(y.doubleValue());
                }
                object.put("pointY", pointY);
                drawArray.put(object);
            }
            rootObject.put("drawData", drawArray);
        }

        //写入文件
        File dataFile = new File(outputFileName);
        // Any existing file is removed first, so the file then holds only this save.
        if (dataFile.exists()) {
            dataFile.delete();
        }
        FileOutputStream fs = new FileOutputStream(dataFile);
        fs.write(rootObject.toString().getBytes("UTF-8"));
        fs.flush();
        fs.close();
    }

    /**
     * Returns the stored frame time, or 0 when the file is missing or has no frameTime key; a
     * missing file leaves every field unchanged.
     */
    public long loadFromFile(String inputFileName) throws IOException, JSONException {
        long frameTime = 0;
        File file = new File(inputFileName);
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(new File(inputFileName));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole file is read into memory 1 KB at a time and then parsed as UTF-8 JSON.
            byte[] buffer = new byte[1024 * 1];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            bos.flush();
            bos.close();
            fis.close();

            String jsonData = bos.toString("UTF-8");
            JSONObject rootObject = new JSONObject(jsonData);
            // Loaded border values overwrite the current border.
            if (rootObject.has("borderData")) {
                if (borderStroke == null) {
                    borderStroke = new ShapePath();
                }
                JSONObject dataObject = rootObject.getJSONObject("borderData");
                borderStroke.setWidth(dataObject.getInt("borderColor"));
                borderStroke.setHeight(dataObject.getInt("borderWidth"));
            }

            if (rootObject.has("drawData")) {
                if (drawDataList == null) {
                    drawDataList = new ArrayList<>();
                }

                JSONArray drawArray = rootObject.getJSONArray("drawData");
                // Loaded strokes are appended after any strokes already in the list and do not
                // replace them.
                for (int i = 0; i < drawArray.length(); i++) {
                    JSONObject object = (JSONObject) drawArray.get(i);
                    ShapePath shapePath = new ShapePath();
                    shapePath.setWidth(object.getInt("drawColor"));
                    shapePath.setHeight(object.getInt("drawWidth"));
                    JSONArray pointXArray = object.getJSONArray("pointX");
                    JSONArray pointYArray = object.getJSONArray("pointY");
                    // The pointX length drives the loop, so a shorter pointY array makes getDouble
                    // throw JSONException; the first point starts the path and each later one adds
                    // a line to it.
                    for (int j = 0; j < pointXArray.length(); j++) {
                        if (j == 0) {
                            shapePath.moveTo((float) pointXArray.getDouble(j), (float) pointYArray.getDouble(j));
                        } else {
                            shapePath.lineTo((float) pointXArray.getDouble(j), (float) pointYArray.getDouble(j));
                        }
                    }
                    drawDataList.add(shapePath);
                }
            }

            if (rootObject.has("frameTime")) {
                frameTime = rootObject.getLong("frameTime");
            }
        }
        // Requests a redraw even when the file was missing.
        invalidate();
        return frameTime;
    }

    /**
     * 监听一根笔画绘制完成
     */
    public interface OnStrokeFinishListener {
        void onStrokeFinished();
    }
}
