/*
 * Immutable width and height pair with value equality, a hash that mixes both fields and a "WxH"
 * text form, e.g. new Size(1920, 1080) prints "1920x1080".
 */
package com.cydalin.vlogit.util;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        if(obj instanceof Size) {
            Size other = (Size)obj;
            return this.width == other.width && this.height == other.height;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Rotating width by 16 bits before the XOR keeps swapped sizes apart: 1x2 gives 2 ^ 65536
        // = 65538, while 2x1 gives 1 ^ 131072 = 131073.
        return this.height ^ (this.width << 16 | this.width >>> 16);
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }
}
