/*
 * Builds an Android Path while recording every point given to moveTo and lineTo in two parallel
 * lists, so the shape can be drawn and also read back as coordinates. Width and height are stored
 * separately and never affect the path.
 */
package com.cydalin.vlogit.data;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class ShapePath {
    private int width;
    private int height;
    private Path path;
    private List<Float> xPoints = new ArrayList();
    private List<Float> yPoints = new ArrayList();

    public ShapePath() {
        this.path = new Path();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Path getPath() {
        return this.path;
    }

    public List<Float> getXPoints() {
        return this.xPoints;
    }

    public List<Float> getYPoints() {
        return this.yPoints;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void lineTo(float x, float y) {
        this.path.lineTo(x, y);
        // Both lists grow together, so index i in each gives point i; move points and line points
        // are not told apart.
        this.xPoints.add(x);
        this.yPoints.add(y);
    }

    public void moveTo(float x, float y) {
        this.path.moveTo(x, y);
        this.xPoints.add(x);
        this.yPoints.add(y);
    }
}
