/*
 * Draws a rectangular frame, optionally with a bitmap inside it, and lets the user move it by
 * dragging its interior, resize it with a two-finger pinch, rotate and resize it by dragging the
 * scale handle, and release on a delete handle. The frame is kept as an unscaled width and height
 * centred on the origin, and applyTransform maps those base corners through scale, rotation and
 * center into the corners array that drawing, hit testing and getCorners all read. onTouchEvent
 * picks a touch mode when a finger goes down, updates scale, angle or center on each move, and
 * reports changes to the TransformListener. Touches hit nothing until setCenter gives the center a
 * value, since it starts as NaN and so do the mapped corners.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.GeometryUtils;

/**
 * クリッピングされた画像の枠を表すビュー。クリッピングされた画像の<br>
 * 枠の表示、移動、拡大・縮小、回転操作を扱う。<br>
 */
public class HighlightView extends View {

    private int color;
    /**
     * Minimum finger travel (2.5dp in pixels) before a move counts as a drag, and also the
     * smallest finger spread that still starts a pinch.
     */
    private float touchSlop;
    /**
     * Finger spread when the pinch began; the current spread divided by this gives the pinch scale
     * factor.
     */
    private float pinchStartDistance;
    /**
     * Unscaled frame size; both are 0 until setSize or setImage sets them.
     */
    private float highlightWidth;
    private float highlightHeight;
    private float scale;
    /**
     * Rotation in radians; it is converted to degrees only when the matrix is built.
     */
    private float angle;
    /**
     * Scale and angle captured when a handle drag or pinch starts, so each move is computed from
     * the start instead of being accumulated.
     */
    private float initialScale;
    private float initialAngle;
    /**
     * One of the MODE_ constants, chosen when a finger goes down; it decides what later moves do.
     */
    private int touchMode;
    /**
     * Rotation of the imported content in degrees, always 0, 90, 180 or 270; it decides which
     * corners carry the handles.
     */
    private int importAngle;
    private boolean dashBorder;
    private boolean highlightVisible;
    private boolean guidelineEnabled;
    /**
     * True while a finger is down; guidelines are drawn only then.
     */
    private boolean isTouched;
    /**
     * Set once the finger has moved at least touchSlop from the down point, and cleared on
     * release.
     */
    private boolean isDragging;

    private Paint paint;
        private Bitmap scaleBitmap;
    private Bitmap deleteBitmap;
    /**
     * Frame center in view coordinates; NaN until setCenter is called, which makes every mapped
     * corner NaN too.
     */
    private final PointF center = new PointF(Float.NaN, Float.NaN);
    /**
     * Transformed corners in view coordinates, in base order: top-left, top-right, bottom-right,
     * bottom-left of the unrotated frame.
     */
    private final PointF[] corners;
    /**
     * Position where the gesture started; drags and rotations are measured from it.
     */
    private final PointF downPoint = new PointF(Float.NaN, Float.NaN);
    private final PointF currentPoint = new PointF(Float.NaN, Float.NaN);
    private final Path path = new Path();
    /**
     * Scale, then rotate, then translate to center; shared by the corners and the image drawing.
     */
    private final Matrix transformMatrix = new Matrix();
    /**
     * Limits in pixels on the frame's shorter and longer side; a maxSize of 0 means no upper
     * limit.
     */
    private float minSize = 0f;
    private float maxSize = 0f;
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{5, 5}, 1);
    /**
     * Center at touch down, so a drag sets the center to this plus the total finger offset.
     */
    private final PointF startCenter = new PointF();
    /**
     * Unscaled corners as x,y pairs centred on the origin, so scaling and rotation pivot on the
     * frame center.
     */
    private final float[] baseCorners = new float[4 * 2];
    /**
     * Output buffer for mapPoints, copied into corners afterwards.
     */
    private final float[] transformedCorners = new float[4 * 2];
    /**
     * Optional bitmap drawn inside the frame; imageMatrix is created alongside it in setImage.
     */
    private Bitmap image;
    private Matrix imageMatrix;
    private TransformListener transformListener;

    public HighlightView(Context context) {
        this(context, null, 0);
    }

    public HighlightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        corners = new PointF[4];

        initView(context, attrs, defStyle, 0);
    }

    /**
     * 設定値を基にViewを初期化する。<br>
     */
    private void initView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // 設定ファイルから設定値を反映させる。
        color = Color.WHITE;
        // Default stroke width of 1dp in pixels, kept unless the highlightStrokeWidth attribute is
        // set.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        // 属性のインデックス: 0 = 線の色, 3 = 線の太さ
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HighlightView, defStyle, defStyleRes);
        color = a.getColor(R.styleable.HighlightView_highlightColor, color);
        strokeWidth = a.getDimension(R.styleable.HighlightView_highlightStrokeWidth, strokeWidth);
        a.recycle();

        // フィールドの設定
        Resources res = context.getResources();
        scaleBitmap = BitmapFactory.decodeResource(res, R.drawable.rect_scale);
        deleteBitmap = BitmapFactory.decodeResource(res, R.drawable.rect_delete);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setTextSize(72);
        // dashBorder is still false here, so this clears the path effect until setDashBorder turns
        // dashes on.
        paint.setPathEffect(dashBorder ? dashEffect : null);
        highlightVisible = true;

        // The corner points must exist before setScale and setAngle below, since both call
        // applyTransform, which writes into them.
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new PointF();
        }

        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, res.getDisplayMetrics());
        // With width and height still 0, clampScale leaves the scale at 1, and every corner maps
        // to the unset NaN center.
        setScale(1);
        setAngle(0);
    }

    /**
     * Callbacks fired from onTouchEvent: down and up positions, the release of a gesture that
     * began on the delete handle, each new center while dragging, and each new scale and angle
     * (radians) while pinching or dragging the scale handle.
     */
    public interface TransformListener {
        void onTouchDown(float x, float y);
        void onTouchUp(float x, float y, boolean hasMoved);
        void onDeleteClick();
        void onMove(float x, float y);
        void onScale(float scale, float angle);
    }

    /**
     * Sizes the frame to the bitmap so the drawn image fills it exactly; a null image only stops
     * the drawing and keeps the last size.
     */
    public void setImage(Bitmap image) {
        this.image = image;
        if (image != null) {
            setSize(image.getWidth(), image.getHeight());
            imageMatrix = new Matrix();
        }
    }

    public boolean isHighlightVisible() {
        return highlightVisible;
    }

    public void setHighlightVisible(boolean visible) {
        highlightVisible = visible;
        invalidate();
    }

    public void setGuidelineEnabled(boolean enabled) {
        guidelineEnabled = enabled;
    }

    public void setOnTransformListener(TransformListener l) {
        transformListener = l;
    }

    /**
     * Writes into the PointF objects already in dst, so dst needs at least four non-null elements;
     * only the first four are set.
     */
    public void getCorners(PointF[] dst) {
        if (dst.length < 4) {
            throw new IllegalArgumentException("array length is too short.");
        }
        for (int i = 0; i < 4; i++) {
            PointF src = corners[i];
            dst[i].set(src.x, src.y);
        }
    }

    /**
     * Returns the frame center, not the view's position; NaN until setCenter is called.
     */
    @Override
    public float getX() {
        return center.x;
    }

    @Override
    public float getY() {
        return center.y;
    }

    public float getAngle() {
        return angle;
    }

    public float getHighlightHeight() {
        return highlightHeight;
    }

    public float getHighlightWidth() {
        return highlightWidth;
    }

    public int getImportAngle() {
        return importAngle;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Normalises to 0..359 before checking, e.g. -90 becomes 270 and 450 becomes 90; any result
     * other than a right angle throws and keeps the old value.
     */
    public void setImportAngle(int importAngle) {
        int angle = importAngle % 360;
        if (angle < 0) {
            angle += 360;
        }

        if (angle != 0 && angle != 90 && angle != 180 && angle != 270) {
            throw new IllegalArgumentException("angle is not valid. angle=" + importAngle);
        }
        this.importAngle = angle;
    }

    /**
     * クリッピング範囲の幅と高さを設定する。デフォルトは0
     */
    public void setSize(float width, float height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive. width=" + width + ", height=" + height);
        }
        // Unchanged sizes return early; otherwise the base corners must be rebuilt before
        // applyTransform maps them, or corners would keep the old size.
        if (highlightWidth != width || highlightHeight != height) {
            highlightWidth = width;
            highlightHeight = height;
            updateBaseCorners();
            applyTransform();
        }
    }

    /**
     * The value is then limited by clampScale, so getScale can differ from what was passed.
     */
    public void setScale(float scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("scale must be positive. scale=" + scale);
        }
        this.scale = scale;
        clampScale();
        applyTransform();
    }

    /**
     * Radians, neither wrapped nor snapped here.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        applyTransform();
    }

    /**
     * A max of 0 or less disables the upper limit, and min > max is rejected only when a max is
     * set; negative values become 0. The current scale is clamped against these limits only on its
     * next change.
     */
    public void setScaleRange(float min, float max) {
        if (max > 0 && min > max) {
            throw new IllegalArgumentException("min > max");
        }
        minSize = min < 0 ? 0 : min;
        maxSize = max < 0 ? 0 : max;
    }

    public void setCenter(float x, float y) {
        center.x = x;
        center.y = y;
        applyTransform();
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setDashBorder(boolean dashBorder) {
        this.dashBorder = dashBorder;
        paint.setPathEffect(dashBorder ? dashEffect : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A hidden frame draws nothing at all, including the image and the handles.
        if (!highlightVisible) {
            return;
        }

        // ガイドライン表示
        if (guidelineEnabled && isTouched) {
            drawGuidelines(canvas);
        }

        // 画像表示
        if (image != null && !image.isRecycled()) {
            // Moves the bitmap so its center sits at the origin, then applies the frame transform,
            // so an image the size of the frame lands exactly within the corners.
            imageMatrix.reset();
            imageMatrix.postTranslate(-highlightWidth / 2, -highlightHeight / 2);
            imageMatrix.postConcat(transformMatrix);
            canvas.drawBitmap(image, imageMatrix, null);
        }

        // 枠表示
        if (dashBorder) {
            // A dashed border is drawn as one closed path starting at the last corner, so the dash
            // pattern runs on around the corners instead of restarting on each edge.
            path.reset();
            path.moveTo(corners[3].x, corners[3].y);
            for (int i = 0; i < 4; i++) {
                path.lineTo(corners[i].x, corners[i].y);
            }
            canvas.drawPath(path, paint);
        } else {
            for (int i = 0; i < 4; i++) {
                PointF from = corners[i];
                PointF to = corners[(i + 1) % 4];
                canvas.drawLine(from.x, from.y, to.x, to.y, paint);
            }
        }
        // 削除・拡大ハンドルの表示
        final int offset = (360 - importAngle) / 90;
        // offset moves the handles by one corner per 90 degrees of import angle: 0 gives offset 4,
        // putting delete on corners[0] and scale on corners[2]; 90 gives offset 3, putting them on
        // corners[3] and corners[1].
        drawHandle(canvas, deleteBitmap, corners[(0 + offset) % 4]);
        drawHandle(canvas, scaleBitmap, corners[(2 + offset) % 4]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed and followed by a redraw.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 指が押された
            case MotionEvent.ACTION_DOWN:
                isTouched = true;
                downPoint.set(event.getX(), event.getY());
                if (transformListener != null) {
                    transformListener.onTouchDown(downPoint.x, downPoint.y);
                }
                // Baselines are taken at down, so each move sets the center from the total offset
                // since then.
                startCenter.set(center.x, center.y);
                // The scale handle wins over the delete handle, and both win over the interior; a
                // down outside the frame gives MODE_NONE, which ignores moves.
                touchMode = getTouchTarget(downPoint);
                if (touchMode == MODE_SCALE) {
                    initialAngle = angle;
                    initialScale = scale;
                }
                break;

            // 指が離された
            case MotionEvent.ACTION_UP:
                isTouched = false;
                // The delete callback fires on the release of any gesture that started on the
                // delete handle, even a dragged one, and before onTouchUp.
                if (transformListener != null && touchMode == MODE_DELETE) {
                    transformListener.onDeleteClick();
                }
                if (transformListener != null) {
                    transformListener.onTouchUp(event.getX(), event.getY(), isDragging);
                }
                isDragging = false;
                break;

            // 指が動いた
            case MotionEvent.ACTION_MOVE:
                currentPoint.set(event.getX(), event.getY());
                if (!isDragging) {
                    float dx = currentPoint.x - downPoint.x;
                    float dy = currentPoint.y - downPoint.y;
                    // Compares squared lengths to avoid a square root; with a slop of 5 px, a move
                    // of (3, 4) gives 25 and starts the drag.
                    if (dx * dx + dy * dy >= touchSlop * touchSlop) {
                        isDragging = true;
                    }
                }

                if (touchMode == MODE_MOVE) {
                    // 画像の移動
                    if (isDragging) {
                        center.x = startCenter.x + (currentPoint.x - downPoint.x);
                        center.y = startCenter.y + (currentPoint.y - downPoint.y);
                        applyTransform();
                        if (transformListener != null) {
                            transformListener.onMove(center.x, center.y);
                        }
                    }
                } else if (touchMode == MODE_PINCH) {
                    // 画像のスケール
                    if (event.getPointerCount() == 2) {
                        // Scale follows the ratio of the current spread to the starting spread:
                        // from 100 px to 150 px with initialScale 1 gives 1.5. The listener gets
                        // the unchanged starting angle.
                        scale = initialScale * getPinchDistance(event) / pinchStartDistance;
                        clampScale();
                        applyTransform();
                        if (transformListener != null) {
                            transformListener.onScale(scale, initialAngle);
                        }
                    }
                } else if (touchMode == MODE_SCALE) {
                    // 画像の拡大・縮小と回転
                    float a = GeometryUtils.distance(center, downPoint);
                    // a and b are the handle's distances from the center at down and now, c is the
                    // distance it travelled; the law of cosines gives the angle between the two
                    // radii.
                    float b = GeometryUtils.distance(center, currentPoint);
                    float c = GeometryUtils.distance(downPoint, currentPoint);
                    // The cosine is clamped to [-1, 1] because rounding can push it just outside,
                    // and acos would then return NaN.
                    float radian = (float) Math.acos(GeometryUtils.clamp((a * a + b * b - c * c) / (2 * a * b), -1, 1));
                    // acos only yields 0 to pi, so the sign of the cross product picks the
                    // direction of rotation.
                    if (GeometryUtils.cross(center, downPoint, currentPoint) < 0) {
                        radian = -radian;
                    }
                    // Scale follows the handle's distance from the center: moving it from 100 px
                    // to 150 px away multiplies the starting scale by 1.5.
                    scale = initialScale * b / a;
                    angle = initialAngle + radian;

                    // 斜めに回転しやすくなる
                    float fitRadian = Math.round(angle / ROTATION_SNAP) * ROTATION_SNAP;
                    // Snaps to the nearest multiple of 45 degrees when within 3 degrees: 43.5
                    // degrees becomes 45, while 40 degrees stays as it is.
                    if (Math.abs(fitRadian - angle) < SNAP_TOLERANCE) {
                        angle = fitRadian;
                    }

                    // Clamping comes after snapping, so the size limits can cut the scale but
                    // never change the angle.
                    clampScale();
                    applyTransform();
                    if (transformListener != null) {
                        transformListener.onScale(scale, angle);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                isTouched = true;
                // The second finger resets the baselines to pointers 0 and 1; pinch mode needs
                // exactly two pointers, both inside the frame, otherwise the earlier mode stays.
                downPoint.set(event.getX(0), event.getY(0));
                startCenter.set(center.x, center.y);
                currentPoint.set(event.getX(1), event.getY(1));
                if (event.getPointerCount() == 2
                        && getTouchTarget(downPoint) == MODE_MOVE
                        && getTouchTarget(currentPoint) == MODE_MOVE) {
                    touchMode = MODE_PINCH;
                    initialAngle = angle;
                    initialScale = scale;
                    pinchStartDistance = GeometryUtils.distance(downPoint, currentPoint);
                    // Fingers closer than touchSlop fall back to moving, and onTouchDown is
                    // reported again from the first pointer.
                    if (pinchStartDistance <= touchSlop) {
                        touchMode = MODE_MOVE;
                        if (transformListener != null) {
                            transformListener.onTouchDown(downPoint.x, downPoint.y);
                        }
                    }
                }
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Scaling and rotating happen about the origin, where the base corners are centred, and the
     * translation comes last to move that pivot to center. Every change to scale, angle, center or
     * size must end here, since this is the only method that refreshes corners.
     */
    private void applyTransform() {
        transformMatrix.reset();
        transformMatrix.postScale(scale, scale);
        transformMatrix.postRotate((float) Math.toDegrees(angle));
        transformMatrix.postTranslate(center.x, center.y);

        transformMatrix.mapPoints(transformedCorners, baseCorners);
        for (int i = 0; i < 4; i++) {
            corners[i].x = transformedCorners[i * 2 + 0];
            corners[i].y = transformedCorners[i * 2 + 1];
        }
    }

    /**
     * Corners run clockwise on screen from top-left, the order in which getTouchTarget walks its
     * edges and the border is drawn.
     */
    private void updateBaseCorners() {
        float hw = highlightWidth / 2;
        float hh = highlightHeight / 2;

        baseCorners[0] = -hw;
        baseCorners[1] = -hh;
        baseCorners[2] = hw;
        baseCorners[3] = -hh;
        baseCorners[4] = hw;
        baseCorners[5] = hh;
        baseCorners[6] = -hw;
        baseCorners[7] = hh;
    }

    /**
     * Below 1 only the minimum is checked, against the shorter side; at 1 or more only the
     * maximum, against the longer side and only when maxSize is set. For a 200x100 frame with
     * minSize 50, a scale of 0.3 becomes 0.5; with maxSize 400, a scale of 3 becomes 2.
     */
    private void clampScale() {
        if (scale < 1) {
            float min = Math.min(highlightWidth, highlightHeight);
            if (scale * min < minSize) {
                scale = minSize / min;
            }
        } else {
            float max = Math.max(highlightWidth, highlightHeight);
            if (scale * max > maxSize && maxSize > 0) {
                scale = maxSize / max;
            }
        }
    }

    /**
     * Hit-tests p against the handles first and then the frame interior, returning a MODE_
     * constant; the handles count only while the frame is visible.
     */
    private int getTouchTarget(PointF p) {
        final int offset = (360 - importAngle) / 90;
        if (highlightVisible) {
            // The tap radius is 72% of the bitmap's mean half side, e.g. 17.28 px for a 48x48
            // bitmap. It is checked before the delete handle, so an overlap favours scaling.
            float scaleTap = (scaleBitmap.getWidth() + scaleBitmap.getHeight()) * 0.72F / 4.0f;
            if (GeometryUtils.distance(p, corners[(2 + offset) % 4]) < scaleTap) {
                return MODE_SCALE;
            }

            float deleteTap = (deleteBitmap.getWidth() + deleteBitmap.getHeight()) * 0.72F / 4.0f;
            if (GeometryUtils.distance(p, corners[(0 + offset) % 4]) < deleteTap) {
                return MODE_DELETE;
            }
        }

        // p is inside only when the cross product is non-negative for every edge walked in corner
        // order; unset (NaN) corners never match.
        for (int i = 0; i < 4; i++) {
            if (Float.isNaN(corners[i].x)) {
                return MODE_NONE;
            }
            if (GeometryUtils.cross(corners[i], corners[(i + 1) % 4], p) < 0){
                return MODE_NONE;
            }
        }
        return MODE_MOVE;
    }

    /**
     * Guidelines share the frame's paint, so they are dashed exactly when the border is.
     */
    private void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2) {
        if (dashBorder) {
            path.reset();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    /**
     * While moving, a center line appears on an axis when the frame center is within 1 px of the
     * view's middle. While dragging the scale handle, a line through the center along the frame's
     * angle appears only when the angle is exactly a multiple of 45 degrees, as the snap leaves
     * it.
     */
    private void drawGuidelines(Canvas canvas) {
        float w2 = getWidth() / 2F;
        float h2 = getHeight() / 2F;

        if (touchMode == MODE_MOVE) {
            // 移動中は画面の中央にガイドラインを表示
            float threshold = 1;
            if (Math.abs(center.x - w2) <= threshold) {
                drawSegment(canvas, w2, 0, w2, getHeight());
            }
            if (Math.abs(center.y - h2) <= threshold) {
                drawSegment(canvas, 0, h2, getWidth(), h2);
            }
        } else if (touchMode == MODE_SCALE) {
            // 45度単位になってる場合、一定方向に補助線を表示
            if (angle == Math.round(angle / ROTATION_SNAP) * ROTATION_SNAP) {
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                // sqrt(2) times the longer view side is at least the view diagonal, so the line
                // spans the view from any center inside it.
                float r = (float) Math.sqrt(2) * Math.max(getWidth(), getHeight());
                drawSegment(canvas,
                        center.x - cos * r, center.y - sin * r,
                        center.x + cos * r, center.y + sin * r);
            }
        }
    }

    /**
     * Uses only the first two pointers.
     */
    private static float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static void drawHandle(Canvas canvas, Bitmap bitmap, PointF pt) {
        // Centres the bitmap on the given point.
        canvas.drawBitmap(bitmap, pt.x - bitmap.getWidth() / 2.0F, pt.y - bitmap.getHeight() / 2.0F, null);
    }

    /**
     * Touch modes; MODE_NONE ignores moves, and MODE_DELETE acts only on release.
     */
    private static final int MODE_NONE   = 0;
    private static final int MODE_MOVE   = 1;
    private static final int MODE_DELETE = 3;
    private static final int MODE_SCALE  = 4;
    private static final int MODE_PINCH  = 2;

    /**
     * Both snap values are held in radians, like angle.
     */
    private static final float ROTATION_SNAP = (float) Math.toRadians(45);
    private static final float SNAP_TOLERANCE = (float) Math.toRadians(3);

}
