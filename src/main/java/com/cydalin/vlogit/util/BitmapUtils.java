/*
 * Bitmap helpers for saving, measuring, rotating and downsampling images, and for finding a cover
 * image beside a media file. The decode helpers first read only the bounds, pass them to
 * calculateSampleSize for a power-of-two factor, then decode at that factor. loadFolderCover
 * chains findCoverImage into decodeSampledFile with a 256 by 256 target. readExifRotation and
 * isValidImage return 0 or false instead of throwing when the file can't be read.
 */
package com.cydalin.vlogit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Returns false on any exception while opening, compressing, flushing or closing; the stream
     * is closed on both paths.
     */
    public static boolean saveBitmap(Bitmap bitmap, File targetFile, Bitmap.CompressFormat cf, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            bitmap.compress(cf, quality, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////
    // Album art
    //////////////////////////////////////////////////////////////////

    private static String findCoverImage(String dir) {
        // File.list returns null when dir is not a readable directory.
        String[] files = new File(dir).list();
        if (files == null) {
            return null;
        }
        // Following files are likely cover images.
        final String[] IMAGES = {"cover", "album", "albumart", "front", ".folder", "folder"};
        // The first match in File.list order, which is unspecified, wins, and the prefix test is
        // loose: "cover_small.png" and "frontpage.jpg" both match.
        for (String file : files) {
            final String fileLC = file.toLowerCase();
            if (fileLC.endsWith(".jpg") || fileLC.endsWith(".jpeg") || fileLC.endsWith(".png")) {
                for (String match : IMAGES) {
                    if (fileLC.startsWith(match)) {
                        return new File(dir, file).getPath();
                    }
                }
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////
    // EXIF
    //////////////////////////////////////////////////////////////////

    public static int readExifRotation(String filePath) {
        android.support.media.ExifInterface exif;
        try {
            exif = new android.support.media.ExifInterface(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // A missing tag gives the default 0; that value and the mirrored orientations fall through
        // to 0.
        int orientation = exif.getAttributeInt("Orientation", 0);
        // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
        switch (orientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
        }
        return 0;
    }

    //////////////////////////////////////////////////////////////////
    // Image Size
    //////////////////////////////////////////////////////////////////

    public static Size readImageSize(String filePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are allocated; if decoding fails, outWidth and
        // outHeight are -1, giving a non-positive Size.
        BitmapFactory.decodeFile(filePath, opt);
        return new Size(opt.outWidth, opt.outHeight);
    }

    public static boolean isValidImage(String filePath) {
        if (filePath == null || !new File(filePath).exists()) {
            return false;
        }
        Size size = readImageSize(filePath);
        return size.getWidth() > 0 && size.getHeight() > 0;
    }

    //////////////////////////////////////////////////////////////////
    // Bitmap
    //////////////////////////////////////////////////////////////////

    public static Bitmap rotateBitmap(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        // createBitmap can return src itself, e.g. for angle 0, so src is recycled only when a new
        // bitmap was made; after a real rotation src is no longer usable.
        final Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        if (out != src && !src.isRecycled()) {
            src.recycle();
        }
        return out;
    }

    public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive. width=" + width + ", height=" + height);
        }

        if (reqWidth <= 0 || reqHeight <= 0) {
            throw new IllegalArgumentException("requested size must be positive. width=" + reqWidth + ", height=" + reqHeight);
        }

        int inSampleSize = 1;

        // Example: 4000x3000 to 1000x750 gives halves 2000 and 1500; both exceed the target at
        // factor 1, so it becomes 2; 2000/2 = 1000 is not above 1000, so 2 is returned and the
        // decode is 2000x1500, still no smaller than the target.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledFile(String filePath, Bitmap.Config preferredConfig, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = preferredConfig;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Zero or -1 bounds mean the file could not be decoded; returning here avoids the
            // exception calculateSampleSize throws for non-positive sizes.
            return null;
        }
        // Throws IllegalArgumentException if reqWidth or reqHeight is not positive.
        options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static Bitmap decodeSampledBytes(byte[] data, Bitmap.Config preferredConfig, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = preferredConfig;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {
            // Running out of memory during the full decode yields null after asking the VM for a
            // garbage collection.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
    }

    public static Bitmap loadFolderCover(String pathname) {
        File audio = new File(pathname);

        // File not exists?
        if (!audio.exists() || audio.isDirectory()) {
            return null;
        }

        // pathname names a media file; its parent folder is searched for the cover.
        String coverPath = findCoverImage(audio.getParent());
        if (coverPath == null) {
            return null;
        }

        return BitmapUtils.decodeSampledFile(coverPath, Bitmap.Config.ARGB_8888, 256, 256);
    }

}
