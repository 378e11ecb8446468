/*
 * Static helpers for 2D geometry: clamping a value into a range, Euclidean distance, the cross
 * product of two vectors from a shared point, the bounding box of a point array and the largest of
 * several ints. The methods are independent and keep no state.
 */
package com.cydalin.vlogit.util;

import android.graphics.PointF;
import android.graphics.RectF;

public class GeometryUtils {
    public static float clamp(float value, float min, float max) {
        if (min > max) {
            throw new IllegalArgumentException("min > max");
        }
        // The range check comes first; because a comparison with NaN is false, NaN bounds pass it
        // and are rejected here instead.
        if (Float.isNaN(value) || Float.isNaN(min) || Float.isNaN(max)) {
            throw new IllegalArgumentException("NaN value detected");
        }
        // Example: clamp(7, 0, 5) gives min(max(0, 7), 5) = 5, and clamp(-2, 0, 5) gives 0.
        return Math.min(Math.max(min, value), max);
    }

    public static int clamp(int value, int min, int max) {
        // Same rule as the float version; no NaN check is needed for ints.
        if (min > max) {
            throw new IllegalArgumentException("min > max");
        }
        return Math.min(Math.max(min, value), max);
    }

    public static long clamp(long value, long min, long max) {
        if (min > max) {
            throw new IllegalArgumentException("min > max");
        }
        return Math.min(Math.max(min, value), max);
    }

    public static float distance(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * 计算二维向量的叉乘
     *
     * @param p1 点1
     * @param p2 点2
     * @param p  本点
     * @return 结果
     */
    public static float cross(PointF p1, PointF p2, PointF p) {
        // The sign tells which side of the line p1→p2 the point p lies on, and zero means
        // collinear; e.g. p1=(0,0), p2=(1,0), p=(0,1) gives 1*1 - 0*0 = 1.
        return (p2.x - p1.x) * (p.y - p1.y) - (p.x - p1.x) * (p2.y - p1.y);
    }

    /**
     * 计算point[]矩阵的的范围
     */
    public static void computeBounds(PointF[] points, RectF rect) {
        // Empty input throws here; a null array throws NullPointerException.
        if (points.length == 0) {
            throw new IllegalArgumentException("points array length=0");
        }
        float top = points[0].y;
        float left = points[0].x;
        float bottom = top;
        float right = left;
        for (int i = 1; i < points.length; i++) {
            // else-if is enough because left and right both start at the first point, so a value
            // below left cannot also exceed right.
            if (points[i].x < left) {
                left = points[i].x;
            } else if (points[i].x > right) {
                right = points[i].x;
            }
            if (points[i].y < top) {
                top = points[i].y;
            } else if (points[i].y > bottom) {
                bottom = points[i].y;
            }
        }
        // Fills the caller's rect instead of allocating a new one.
        rect.left = left;
        rect.right = right;
        rect.top = top;
        rect.bottom = bottom;
    }

    public static int max(int... args) {
        // A call with no arguments throws ArrayIndexOutOfBoundsException here.
        int result = args[0];
        for (int i = 1; i < args.length; i++) {
            if (result < args[i]) {
                result = args[i];
            }
        }
        return result;
    }
}
