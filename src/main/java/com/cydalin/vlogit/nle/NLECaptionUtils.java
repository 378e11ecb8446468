/*
 * Draws the text of caption and emoji clips one character at a time into an offscreen ARGB bitmap
 * cached per clip id, and reports per-character measurements. Each public draw call looks up the
 * clip by id and type, binds one shared Canvas to that clip's bitmap, and draws with the clip's
 * own TextPaint, a shared border paint or a shared emoji paint, then resets the paint state it
 * changed. The clip's effect id chooses the extra rotation, scaling, blur and character
 * substitution applied to the canvas or paint before each glyph. Bitmaps stay cached between calls
 * until their requested size changes or releaseBitmap recycles them.
 */
package com.cydalin.vlogit.nle;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NLECaptionUtils {
    /**
     * Blur radius for the neon glow; shared by the border stroke of plain characters and the emoji
     * silhouette through sNeonFlashBlurFilter.
     */
    private static final float NEON_FLASH_BLUR_VALUE = 15.0f;
    private static final int NEON_FLASH_CHAR_ALPHA = 150;
    private static final int NEON_FLASH_BORDER_ALPHA = 220;
    private static final float NEON_FLASH_BORDER_WIDTH_LARGE_TEXT_SIZE = 8.0f;
    /**
     * Neon border stroke width used when the text size is at most 256; the LARGE constant is used
     * above that.
     */
    private static final float NEON_FLASH_BORDER_WIDTH_SMALL_TEXT_SIZE = 30.0f;
    /**
     * Largest blur radius for the fade and zoom effects; drawEffect scales it by how transparent
     * the text colour is.
     */
    private static final float DEFAULT_BLUR_VALUE = 15.0f;
    /**
     * Text size cap for the neon emoji glow; bigger sizes are drawn at this size plus 30 and then
     * scaled on the canvas.
     */
    private static final int EMOJI_MAX_TEXT_SIZE = 220;
    private static Paint sBorderPaint;
    private static Paint sBackgroundPaint;
    private static Paint sEmojiPaint;
    /**
     * Reused by drawBackgroundColor for each background rectangle instead of allocating a new one
     * per call.
     */
    private static Rect sBackgroundRect = new Rect();
    /**
     * One canvas shared by every draw call; initCanvas rebinds it to the current clip's bitmap
     * before each use.
     */
    private static Canvas sCanvas;
    /**
     * Bitmap cache keyed by clip id; entries are replaced by getBitmap when the size changes or
     * the bitmap was recycled, and are not removed by releaseBitmap.
     */
    private static Map<Long, Bitmap> sBitmaps = new HashMap<>();
    /**
     * Built once and attached to and detached from the shared paints during neon drawing.
     */
    private static MaskFilter sNeonFlashBlurFilter = new BlurMaskFilter(NEON_FLASH_BLUR_VALUE, BlurMaskFilter.Blur.NORMAL);
    /**
     * Weight applied to the width of the second char of a two-char string in getEmojiWidth.
     */
    private static float LOW_SURROGATE_FRACT = 0.6F;

    /**
     * Finds the clip with the given id: type 10 searches the list returned for 2 and casts the
     * match to NLEEmojiClip, any other type searches the list for 3 and casts to NLECaptionClip.
     * Returns null when the list is null or empty or no clip matches; with duplicate ids the first
     * match in list order wins.
     */
    private static ITextClip getTextClip(long clipId, int type) {
        ArrayList<NLEClip> clips = null;
        if (10 == type) {
            clips = NLEClipManager.getInstance().getClips(2);
        } else {
            clips = NLEClipManager.getInstance().getClips(3);
        }

        if (clips != null && clips.size() > 0) {
            Iterator<NLEClip> iterator = clips.iterator();

            while(true) {
                NLEClip clip;
                // Inner loop skips null entries, and the outer loop ends by returning null once
                // the iterator is exhausted.
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    clip = iterator.next();
                } while(clip == null);

                if (clip.mClipId == clipId) {
                    if (10 == type) {
                        return (NLEEmojiClip)clip;
                    }

                    return (NLECaptionClip)clip;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the cached bitmap for the clip, creating it when absent or recycled and recreating
     * it when the size differs, for example cached 640x360 and requested 1280x720 recycles the old
     * one. A reused bitmap keeps whatever was drawn into it before. Returns null when either
     * dimension is zero.
     */
    public static Bitmap getBitmap(long clipId, int width, int height) {
        if (width != 0 && height != 0) {
            Bitmap bitmap = sBitmaps.get(clipId);
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                sBitmaps.put(clipId, bitmap);
                return bitmap;
            } else if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
                // The old bitmap is recycled before being replaced so its pixel memory is released
                // rather than kept alive by the cache.
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                sBitmaps.put(clipId, bitmap);
                return bitmap;
            } else {
                return bitmap;
            }
        } else {
            return null;
        }
    }

    /**
     * Created lazily and kept for all later calls; it carries no bitmap until initCanvas sets one.
     */
    private static Canvas getCanvas() {
        if (sCanvas == null) {
            sCanvas = new Canvas();
        }

        return sCanvas;
    }

    /**
     * Lazily creates the shared border paint; FILL_AND_STROKE makes the stroke width widen each
     * glyph outward so it shows around the fill drawn on top.
     */
    private static Paint getBorderPaint() {
        if (sBorderPaint == null) {
            sBorderPaint = new TextPaint();
            sBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            sBorderPaint.setAntiAlias(true);
            sBorderPaint.clearShadowLayer();
        }

        return sBorderPaint;
    }

    /**
     * Lazily creates the shared fill paint used for caption background rectangles.
     */
    private static Paint getBackgroundPaint() {
        if (sBackgroundPaint == null) {
            sBackgroundPaint = new Paint();
            sBackgroundPaint.setAntiAlias(true);
            sBackgroundPaint.setStyle(Paint.Style.FILL);
            sBackgroundPaint.clearShadowLayer();
        }

        return sBackgroundPaint;
    }

    /**
     * Lazily creates the shared paint used for the neon emoji glow silhouette.
     */
    private static Paint getEmojiPaint() {
        if (sEmojiPaint == null) {
            sEmojiPaint = new TextPaint();
            sEmojiPaint.setAntiAlias(true);
            sEmojiPaint.setStyle(Paint.Style.FILL);
            sEmojiPaint.clearShadowLayer();
        }

        return sEmojiPaint;
    }

    /**
     * Binds the canvas to the clip's cached bitmap sized from the clip's bitmap width and height,
     * and copies that size into size[0] and size[1] when the array has room. Returns false when
     * the clip or canvas is null or a dimension is zero, and callers then draw nothing.
     */
    private static boolean initCanvas(ITextClip textClip, Canvas canvas, int[] size) {
        Bitmap bitmap = null;
        if (textClip != null && canvas != null) {
            bitmap = getBitmap(textClip.getImplClip().mClipId, textClip.getBitmapWidth(), textClip.getBitmapHeight());
            if (bitmap != null) {
                if (size != null && size.length >= 2) {
                    size[0] = bitmap.getWidth();
                    size[1] = bitmap.getHeight();
                }

                canvas.setBitmap(bitmap);
            }
        }

        return bitmap != null;
    }

    /**
     * Looks the typeface up by name in NLECaptionClip.Typefaces and falls back to Typeface.DEFAULT
     * for an empty name or an unknown one; a null paint is left untouched.
     */
    private static void setTypeface(TextPaint paint, String textTypeface) {
        if (paint != null) {
            if (!TextUtils.isEmpty(textTypeface)) {
                Typeface typeface = NLECaptionClip.Typefaces.get(textTypeface);
                if (typeface != null) {
                    paint.setTypeface(typeface);
                } else {
                    paint.setTypeface(Typeface.DEFAULT);
                }
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * Builds a two-colour linear gradient across the whole bitmap: 0 runs top to bottom, 1 bottom
     * to top, 2 left to right, 3 right to left. For height 100 and gradient 0 it runs from (0,0)
     * to (0,99). Any other value returns null, and the caller then keeps the plain paint colour.
     */
    private static Shader gradientShader(int startColor, int endColor, int gradient, int width, int height) {
        LinearGradient shader = null;
        if (gradient >= 0 && gradient < 4) {
            float x0 = 0.0F;
            float y0 = 0.0F;
            float x1 = 0.0F;
            float y1 = 0.0F;
            switch (gradient) {
                case 0:
                    y1 = (float)(height - 1);
                    break;
                case 1:
                    y0 = (float)(height - 1);
                    break;
                case 2:
                    x1 = (float)(width - 1);
                    break;
                case 3:
                    x0 = (float)(width - 1);
            }

            shader = new LinearGradient(x0, y0, x1, y1, new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
        }

        return shader;
    }

    /**
     * Applies the clip's effect to the canvas and paint before one glyph is drawn and returns the
     * string to draw, which the random effect may change. Canvas transforms accumulate in order,
     * so callers wrap this in save and restore; paint alpha and mask filter changes are reset by
     * the callers after drawing. The size argument receives the alpha value passed to drawText.
     */
    private static String drawEffect(ITextClip textClip, String s, Canvas canvas, Paint paint, float x, float y, float size, int textColor, int[] bitmapSize, boolean isBorder) {
        // Centre of rotation and scaling: the clip's X and Y times the bitmap size, for example
        // 0.5 on a 1280 wide bitmap gives cx 640.
        float cx = textClip.getImplClip().getX() * (float)bitmapSize[0];
        float cy = textClip.getImplClip().getY() * (float)bitmapSize[1];
        // Scaling, zoom, jump and fall rotate the glyph around the clip centre by the clip's angle
        // before any scaling below.
        if ("CaptionScaling".equals(textClip.getImplClip().getEffectId()) || "CaptionZoom".equals(textClip.getImplClip().getEffectId()) || "CaptionJump".equals(textClip.getImplClip().getEffectId()) || "CaptionFall".equals(textClip.getImplClip().getEffectId())) {
            int angle = textClip.getImplClip().getAngle();
            if (0 != angle) {
                canvas.rotate((float)angle, cx, cy);
            }
        }

        int alpha;
        // Fade and zoom blur the glyph more as the text colour becomes more transparent, and zoom
        // also half-fades its border.
        if ("CaptionFade".equals(textClip.getImplClip().getEffectId()) || "CaptionZoom".equals(textClip.getImplClip().getEffectId())) {
            if (isBorder && "CaptionZoom".equals(textClip.getImplClip().getEffectId())) {
                paint.setAlpha(150);
            }

            alpha = Color.alpha(textColor);
            if (alpha != 255) {
                // Radius grows linearly with transparency: alpha 0 gives 15, alpha 128 gives about
                // 7.47; fully opaque text is skipped, so no zero-radius filter is built.
                float radius = DEFAULT_BLUR_VALUE * (float)(255 - alpha) / 255.0F;
                MaskFilter mBlurMaskFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                paint.setMaskFilter(mBlurMaskFilter);
            }

            // Zoom scales by the given factor around the clip centre.
            if ("CaptionZoom".equals(textClip.getImplClip().getEffectId())) {
                canvas.scale(size, size, cx, cy);
            }
        } else if ("CaptionScaling".equals(textClip.getImplClip().getEffectId()) || "CaptionFall".equals(textClip.getImplClip().getEffectId())) {
            if (isBorder) {
                paint.setAlpha(150);
            }

            // Scaling and fall scale around the horizontal middle of the first char's slot on the
            // baseline; a factor within 0.0001 of 1 is skipped.
            if (!(Math.abs(size - 1.0F) < 1.0E-4F)) {
                canvas.scale(size, size, x + textClip.getEachCharWidth(s)[0] / 2.0F, y);
            }
        } else if ("CaptionRandom".equals(textClip.getImplClip().getEffectId()) && 255 != Color.alpha(textColor)) {
            char c = randomReplaceCharacter(s.charAt(0));
            s = s.replace(s.charAt(0), c);
        }

        float cWidth;
        float cHeight;
        // The same four effects also scale by the bitmap width over the render width around the
        // clip centre, mapping render coordinates onto the bitmap; this comes after the rotation
        // and effect scaling above.
        if ("CaptionScaling".equals(textClip.getImplClip().getEffectId()) || "CaptionZoom".equals(textClip.getImplClip().getEffectId()) || "CaptionJump".equals(textClip.getImplClip().getEffectId()) || "CaptionFall".equals(textClip.getImplClip().getEffectId())) {
            cWidth = (float)textClip.getBitmapWidth() / NLEConfig.getRenderWidth();
            cHeight = cWidth;
            canvas.scale(cWidth, cHeight, cx, cy);
        }

        return s;
    }

    /**
     * Keeps the character class: digits, upper case, lower case and the CJK range each map to a
     * random char of the same range; anything else is returned unchanged.
     */
    private static char randomReplaceCharacter(char c) {
        if (CharacterUtils.isDigitLetter(c)) {
            c = CharacterUtils.getRandomDigitLetter();
        } else if (CharacterUtils.isUpperCaseLetter(c)) {
            c = CharacterUtils.getRandomUpperCaseLetter();
        } else if (CharacterUtils.isLowerCaseLetter(c)) {
            c = CharacterUtils.getRandomLowerCaseLetter();
        } else if (CharacterUtils.isChineseCharacter(c)) {
            c = CharacterUtils.getRandomChineseCharacter();
        }

        return c;
    }

    /**
     * Draws the char at index of the clip text at (x, y) on the clip's bitmap: an optional border
     * pass with the shared border paint, then the fill pass with the clip's paint. Text size,
     * colour, typeface and shadow are set on the clip's paint each call, and shadow, shader and
     * mask filter are cleared afterwards so the next char starts clean. An empty text or an index
     * past the end draws nothing.
     */
    public static void drawText(long clipId, int type, int index, float x, float y, float size, float alpha, int textColor, int color, int gradient) {
        ITextClip textClip = getTextClip(clipId, type);
        if (textClip != null) {
            TextPaint paint = textClip.getPaint();
            String typefaceName = textClip.getTextTypeface();
            setTypeface(paint, typefaceName);
            paint.setTextSize(size);
            paint.setColor(textColor);
            int shadowColor = textClip.getTextShadowColor();
            // A fully transparent shadow colour leaves the paint without a shadow layer.
            if (Color.alpha(shadowColor) != 0) {
                paint.setShadowLayer(textClip.getTextShadowRadius(), textClip.getTextShadowDx(), textClip.getTextShadowDy(), shadowColor);
            }

            String s = textClip.getText();
            // Only the single char at index is drawn; a high surrogate takes its low half with it,
            // so the pair is drawn once.
            if (!TextUtils.isEmpty(s) && index < s.length()) {
                s = String.valueOf(s.charAt(index));
                boolean isEmoji = false;
                // a surrogate pair is drawn as one glyph; its low half is skipped
                if (Character.isHighSurrogate(textClip.getText().charAt(index))) {
                    s = textClip.getText().substring(index, index + 2);
                    isEmoji = true;
                } else if (Character.isLowSurrogate(textClip.getText().charAt(index))) {
                    paint.clearShadowLayer();
                    return;
                }

                // Any char in the Unicode "other symbol" category is also handled as an emoji.
                if (!isEmoji) {
                    isEmoji = s.matches(".*\\p{So}.*");
                }

                Canvas canvas = getCanvas();
                int[] bitmapSize = new int[2];
                // No bitmap to draw on, for example a zero bitmap width, so nothing is drawn.
                if (!initCanvas(textClip, canvas, bitmapSize)) {
                    return;
                }

                int borderColor = textClip.getTextBorderColor();
                // The border is drawn only when its colour is not fully transparent and its width
                // is positive.
                if (Color.alpha(borderColor) != 0 && textClip.getTextBorderWidth() > 0.0F) {
                    TextPaint borderPaint = (TextPaint)getBorderPaint();
                    if (borderPaint != null) {
                        setTypeface(borderPaint, typefaceName);
                        borderPaint.setTextSize(size);
                        borderPaint.setColor(borderColor);
                        // For blink, the border fades with the text by copying the text colour's
                        // alpha.
                        if ("CaptionBlink".equals(textClip.getImplClip().getEffectId())) {
                            borderPaint.setAlpha(Color.alpha(textColor));
                        }

                        // Text sizes above 256 use the border width divided by 4.5.
                        if (size <= 256.0F) {
                            borderPaint.setStrokeWidth(textClip.getTextBorderWidth());
                        } else {
                            borderPaint.setStrokeWidth(textClip.getTextBorderWidth() / 4.5F);
                        }

                        // Border transforms are undone by restore before the fill pass, which then
                        // applies the effect again to its own paint.
                        canvas.save();
                        s = drawEffect(textClip, s, canvas, borderPaint, x, y, alpha, textColor, bitmapSize, true);
                        // Centres the stroked glyph in the char's slot: a 40 px slot holding a 36
                        // px wide glyph is shifted right by 2.
                        float borderWidth = (textClip.getEachCharWidth(s)[0] - borderPaint.measureText(s)) / 2.0F;
                        canvas.drawText(s, x + borderWidth, y, borderPaint);
                        canvas.restore();
                        // The shared border paint is returned to full alpha and no blur for its
                        // next user.
                        borderPaint.setAlpha(255);
                        borderPaint.setMaskFilter(null);
                    }
                }

                // Fill pass; its transforms are undone by the restore below.
                canvas.save();
                s = drawEffect(textClip, s, canvas, paint, x, y, alpha, textColor, bitmapSize, false);
                if (!isEmoji) {
                    // Gradients apply to plain chars, not to emoji.
                    Shader shader = gradientShader(textColor, color, gradient, bitmapSize[0], bitmapSize[1]);
                    if (shader != null) {
                        paint.setShader(shader);
                    }

                    canvas.drawText(s, x, y, paint);
                } else {
                    boolean isNeedResize = false;
                    // Emoji under the scaled effects go through the bitmap path of drawEmoji so
                    // they follow the canvas scale.
                    if ("CaptionScaling".equals(textClip.getImplClip().getEffectId()) || "CaptionZoom".equals(textClip.getImplClip().getEffectId()) || "CaptionJump".equals(textClip.getImplClip().getEffectId()) || "CaptionFall".equals(textClip.getImplClip().getEffectId())) {
                        isNeedResize = true;
                    }

                    drawEmoji(canvas, s, x, y, size, paint, isNeedResize);
                }

                // Resets the clip's paint because it is reused for every char of the clip.
                canvas.restore();
                paint.setMaskFilter(null);
                paint.setShader(null);
                paint.clearShadowLayer();
            } else {
                paint.clearShadowLayer();
            }
        }

    }

    /**
     * Neon variant of drawText: a blurred, thick border stroke in textColor at alpha 220 goes
     * under a white fill at alpha 150, or for emoji a blurred coloured silhouette from
     * drawNeonEmoji goes under the emoji itself. The char selection and surrogate handling follow
     * drawText, and the fill paint alpha goes back to 255 when done.
     */
    public static void drawNeonFlash(long clipId, int type, int index, float x, float y, float size, int textColor) {
        ITextClip textClip = getTextClip(clipId, type);
        if (textClip != null) {
            TextPaint paint = textClip.getPaint();
            String typefaceName = textClip.getTextTypeface();
            setTypeface(paint, typefaceName);
            // setTypeface accepts a null paint, but the fill steps below still use this paint.
            if (paint != null) {
                paint.setTextSize(size);
                paint.setColor(Color.WHITE);
                paint.setAlpha(NEON_FLASH_CHAR_ALPHA);
            }

            String s = textClip.getText();
            // A low surrogate returns early because its char was drawn with the preceding high
            // surrogate.
            if (!TextUtils.isEmpty(s) && index < s.length()) {
                s = String.valueOf(s.charAt(index));
                boolean isEmoji = false;
                if (Character.isHighSurrogate(textClip.getText().charAt(index))) {
                    s = textClip.getText().substring(index, index + 2);
                    isEmoji = true;
                } else if (Character.isLowSurrogate(textClip.getText().charAt(index))) {
                    return;
                }

                if (!isEmoji) {
                    isEmoji = s.matches(".*\\p{So}.*");
                }

                Canvas canvas = getCanvas();
                int[] bitmapSize = new int[2];
                if (!initCanvas(textClip, canvas, bitmapSize)) {
                    return;
                }

                if (isEmoji) {
                    drawNeonEmoji(canvas, s, x, y, size, textColor, paint);
                } else {
                    TextPaint borderPaint = (TextPaint)getBorderPaint();
                    if (borderPaint != null) {
                        setTypeface(borderPaint, typefaceName);
                        borderPaint.setTextSize(size);
                        borderPaint.setColor(textColor);
                        // Neon border widths go the opposite way from drawText: 30 for sizes up to
                        // 256, 8 above.
                        if (size <= 256.0F) {
                            borderPaint.setStrokeWidth(NEON_FLASH_BORDER_WIDTH_SMALL_TEXT_SIZE);
                        } else {
                            borderPaint.setStrokeWidth(NEON_FLASH_BORDER_WIDTH_LARGE_TEXT_SIZE);
                        }

                        borderPaint.setAlpha(NEON_FLASH_BORDER_ALPHA);
                        borderPaint.setMaskFilter(sNeonFlashBlurFilter);
                        canvas.save();
                        // Same slot centring as in drawText, measured with the wider neon stroke.
                        float borderWidth = (textClip.getEachCharWidth(s)[0] - borderPaint.measureText(s)) / 2.0F;
                        canvas.drawText(s, x + borderWidth, y, borderPaint);
                        canvas.restore();
                        borderPaint.setAlpha(255);
                        borderPaint.setMaskFilter(null);
                    }
                }

                // White fill drawn over the glow; emoji are drawn at their own size without the
                // bitmap path.
                canvas.save();
                if (!isEmoji) {
                    canvas.drawText(s, x, y, paint);
                } else {
                    drawEmoji(canvas, s, x, y, size, paint, false);
                }

                canvas.restore();
                // Restores the clip paint's alpha lowered to 150 at the start.
                paint.setAlpha(255);
            }
        }

    }

    /**
     * Draws an emoji either straight onto the canvas or, when resizing is needed, into a temporary
     * bitmap at up to 250 and then scaled to the requested size. The canvas scale is not undone
     * here, so callers wrap the call in save and restore.
     */
    private static void drawEmoji(Canvas canvas, String s, float x, float y, float size, TextPaint textPaint, boolean isNeedResize) {
        // large emoji are rendered at a capped size into a bitmap and scaled up
        float drawSize = 250.0F;
        // Sizes above 250 force the bitmap path even when the caller did not ask for it.
        if (size > 250.0F) {
            isNeedResize = true;
        } else {
            drawSize = size;
        }

        if (!isNeedResize) {
            canvas.drawText(s, x, y, textPaint);
        } else {
            textPaint.setTextSize(drawSize);
            // The temporary bitmap is one line tall (bottom minus top) and as wide as
            // getEmojiWidth at the draw size.
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
            int maxHeight = fontMetrics.bottom - fontMetrics.top;
            // Baseline sits one descent above the bitmap's bottom edge.
            int baseY = maxHeight - fontMetrics.descent;
            int width = (int)getEmojiWidth(s, textPaint);
            Bitmap bitmap = Bitmap.createBitmap(width, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(bitmap);
            tmpCanvas.drawText(s, 0.0F, (float)baseY, textPaint);
            textPaint.setTextSize(size);
            Paint.FontMetricsInt fontMetricsTmp = textPaint.getFontMetricsInt();
            int maxHeightTmp = fontMetricsTmp.bottom - fontMetricsTmp.top;
            int baseYTmp = maxHeightTmp - fontMetricsTmp.descent;
            int widthTmp = (int)getEmojiWidth(s, textPaint);
            // Re-measured at the requested size; x moves by half the width difference so the
            // scaled bitmap stays centred in the glyph's slot.
            x += ((float)widthTmp - (float)width) / 2.0F;
            // Moves y from the baseline to the bitmap's top edge, then by half the baseline
            // difference between the two sizes.
            y = y - (float)baseY + (float)(baseY - baseYTmp) / 2.0F;
            // Scale factors are the requested over drawn width and line height, around the bitmap
            // centre; for size 500 drawn at 250 both ratios are near 2.
            canvas.scale((float)widthTmp / (float)width, (float)maxHeightTmp / (float)maxHeight, x + (float)(bitmap.getWidth() / 2), y + (float)(bitmap.getHeight() / 2));
            canvas.drawBitmap(bitmap, x, y, textPaint);
            // The temporary bitmap is recycled right after drawing, so a new one is allocated on
            // each call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

    }

    /**
     * Draws a blurred silhouette of the emoji in opaque textColor, 30 px larger than the glyph and
     * centred on it. It renders the emoji into a temporary bitmap with the shared emoji paint,
     * takes its alpha mask and draws that mask with the same paint, so the colour comes from the
     * paint and the shape from the emoji.
     */
    private static void drawNeonEmoji(Canvas canvas, String s, float x, float y, float size, int textColor, TextPaint textPaint) {
        TextPaint emojiPaint = (TextPaint)getEmojiPaint();
        if (emojiPaint != null) {
            boolean isMax = false;
            // Sizes above 220 are drawn at 220 and then scaled up on the canvas.
            float clampedSize = EMOJI_MAX_TEXT_SIZE;
            if (size > EMOJI_MAX_TEXT_SIZE) {
                isMax = true;
            } else {
                clampedSize = size;
            }

            // For size 100 the silhouette is drawn at 130; for size 300 at 250.
            float emojiSize = clampedSize + 30.0F;
            emojiPaint.setTextSize(emojiSize);
            // ORing 0xFF000000 forces full alpha while keeping the RGB of textColor.
            emojiPaint.setColor(-16777216 | textColor);
            emojiPaint.setMaskFilter(sNeonFlashBlurFilter);
            Paint.FontMetricsInt fontMetrics = emojiPaint.getFontMetricsInt();
            int maxHeight = fontMetrics.bottom - fontMetrics.top;
            int baseY = maxHeight - fontMetrics.descent;
            int width = (int)getEmojiWidth(s, emojiPaint);
            // When clamped, the target glyph is measured at size plus 30 so the scaled glow keeps
            // its margin, and the paint's size is put back afterwards.
            if (isMax) {
                textPaint.setTextSize(30.0F + size);
            }

            Paint.FontMetricsInt fontMetricsTmp = textPaint.getFontMetricsInt();
            int maxHeightTmp = fontMetricsTmp.bottom - fontMetricsTmp.top;
            int baseYTmp = maxHeightTmp - fontMetricsTmp.descent;
            float textSize = getEmojiWidth(s, textPaint);
            if (isMax) {
                textPaint.setTextSize(size);
            }

            Bitmap bitmap = Bitmap.createBitmap(width, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(bitmap);
            tmpCanvas.drawText(s, 0.0F, (float)baseY, emojiPaint);
            canvas.save();
            // Centres the silhouette horizontally on the target glyph width and shifts y from the
            // baseline to the bitmap top, as in drawEmoji.
            x += (textSize - (float)width) / 2.0F;
            y = y - (float)baseY + (float)(baseY - baseYTmp) / 2.0F;
            // For clamped sizes the silhouette is moved 15 px left and 15 px down before scaling
            // to the target width and line height around its centre.
            if (isMax) {
                x -= 15.0F;
                y += 15.0F;
                canvas.scale(textSize / (float)width, (float)maxHeightTmp / (float)maxHeight, x + (float)(bitmap.getWidth() / 2), y + (float)(bitmap.getHeight() / 2));
            }

            // extractAlpha drops the emoji colours; the blurred mask is then tinted by
            // emojiPaint's colour.
            canvas.drawBitmap(bitmap.extractAlpha(), x, y, emojiPaint);
            canvas.restore();
            emojiPaint.setMaskFilter(null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

        }
    }

    /**
     * Returns three ints per char of s at the clip's text size, taking widths from
     * getEachCharWidth at the offset where s first occurs in the clip text. Returns null when s is
     * empty, the clip or its paint is missing, s does not occur in the text, or no widths are
     * returned.
     */
    public static int[] measureTextSize(long clipId, int type, String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        } else {
            ITextClip textClip = getTextClip(clipId, type);
            if (textClip == null) {
                return null;
            } else {
                TextPaint paint = textClip.getPaint();
                if (paint == null) {
                    return null;
                } else {
                    setTypeface(paint, textClip.getTextTypeface());
                    paint.setTextSize(textClip.getTextSize());
                    // If s occurs more than once, the widths of its first occurrence are used.
                    int index = textClip.getText().indexOf(s);
                    if (-1 == index) {
                        return null;
                    } else {
                        float[] widths = textClip.getEachCharWidth(s);
                        if (widths != null) {
                            // three entries per char: width, line height, descent
                            int[] arr = new int[3 * s.length()];
                            int i = 0;

                            // j advances by three per char, so entry k sits at 3k; for "a\n" the
                            // result is {w, h, d, 0, 0, 0}.
                            for(int j = 0; i < s.length(); ++i) {
                                Paint.FontMetricsInt fontMetrics;
                                if (Character.isHighSurrogate(s.charAt(i))) {
                                    fontMetrics = paint.getFontMetricsInt();
                                    // A high surrogate carries the measurements for its pair.
                                    arr[j++] = (int)widths[index + i];
                                    arr[j++] = fontMetrics.bottom - fontMetrics.top;
                                    arr[j++] = fontMetrics.descent;
                                } else if (Character.isLowSurrogate(s.charAt(i))) {
                                    // The low half of a pair is marked with -1 in all three slots.
                                    arr[j++] = -1;
                                    arr[j++] = -1;
                                    arr[j++] = -1;
                                } else if ('\n' == s.charAt(i)) {
                                    // A newline is reported with zero width, height and descent.
                                    arr[j++] = 0;
                                    arr[j++] = 0;
                                    arr[j++] = 0;
                                } else {
                                    fontMetrics = paint.getFontMetricsInt();
                                    arr[j++] = (int)widths[index + i];
                                    arr[j++] = fontMetrics.bottom - fontMetrics.top;
                                    arr[j++] = fontMetrics.descent;
                                }
                            }

                            return arr;
                        } else {
                            return null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the clip's text background colour over a rectangle of the text width and height at the
     * clip's bitmap offset. For the scaled effects the rectangle is first moved onto the clip
     * centre with the same scale and rotation used for glyphs, so it follows the text.
     */
    public static void drawBackgroundColor(long clipId, int type) {
        ITextClip textClip = getTextClip(clipId, type);
        if (textClip == null) {
            return;
        }

        Canvas canvas = getCanvas();
        if (canvas == null) {
            return;
        }

        if (!initCanvas(textClip, canvas, null)) {
            return;
        }

        Paint backgroundPaint = getBackgroundPaint();
        if (backgroundPaint != null) {
            // Bitmap offset gives the rectangle's top-left; its size is the clip's text width and
            // height.
            int left = textClip.getBitmapOffsetX();
            int top = textClip.getBitmapOffsetY();
            int right = left + textClip.getTextWidth();
            int bottom = top + textClip.getTextHeight();
            canvas.save();
            // Transforms apply in order: scale and rotate around the clip centre, then translate
            // by half the text size back from it, so an origin rectangle covers the text centred
            // on that point.
            if ("CaptionScaling".equals(textClip.getImplClip().getEffectId()) || "CaptionZoom".equals(textClip.getImplClip().getEffectId()) || "CaptionJump".equals(textClip.getImplClip().getEffectId()) || "CaptionFall".equals(textClip.getImplClip().getEffectId())) {
                float x = textClip.getImplClip().getX() * (float)textClip.getBitmapWidth();
                float y = textClip.getImplClip().getY() * (float)textClip.getBitmapHeight();
                float scale = (float)textClip.getBitmapWidth() / NLEConfig.getRenderWidth();
                canvas.scale(scale, scale, x, y);
                int angle = textClip.getImplClip().getAngle();
                if (0 != angle) {
                    canvas.rotate((float)angle, x, y);
                }

                // For a 200x50 text at centre (640, 360) the translation is to (540, 335).
                float textX = x - (float)textClip.getTextWidth() / 2.0F;
                float textY = y - (float)textClip.getTextHeight() / 2.0F;
                canvas.translate(textX, textY);
            }

            backgroundPaint.setColor(textClip.getTextBackgroundColor());
            // The shared rectangle is overwritten on each call before drawing.
            sBackgroundRect.set(left, top, right, bottom);
            canvas.drawRect(sBackgroundRect, backgroundPaint);
            canvas.restore();
        }

    }

    /**
     * Writes the bitmap as PNG, first deleting an existing file at the path; returns false for a
     * null bitmap, an empty path, a failed delete or any exception while writing.
     */
    private static boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        if (bitmap != null && !TextUtils.isEmpty(filePath)) {
            boolean result = false;
            FileOutputStream outputStream = null;

            try {
                File file = new File(filePath);
                // A directory at the path is not deleted; opening the stream then throws and the
                // method returns false.
                if (file.exists() && file.isFile() && !file.delete()) {
                    return false;
                }

                outputStream = new FileOutputStream(file);
                // The stream is closed in finally whether or not compress succeeded.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                result = true;
            } catch (Exception ignored) {
                // result stays false
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }

            }

            return result;
        } else {
            return false;
        }
    }

    /**
     * Recycles the cached bitmap but leaves it in the cache; the next getBitmap call for this clip
     * sees it recycled and allocates a new one.
     */
    public static void releaseBitmap(long clipId) {
        Bitmap bitmap = sBitmaps.get(clipId);
        if (bitmap != null) {
            bitmap.recycle();
        }

    }

    /**
     * Measures one emoji given as a one- or two-char string. A two-char string whose first width
     * is non-zero returns that width; otherwise the first char's width, rescaled when zero, is
     * added to 0.6 of the second char's width. The paint's text size is put back after any
     * temporary change.
     */
    public static float getEmojiWidth(String s, Paint paint) {
        float[] width = new float[]{0.0F, 0.0F};
        int count;
        if (s.length() == 2) {
            count = 2;
            paint.getTextWidths(s.substring(0, count), width);
            // True when the width lies outside plus or minus 0.0001, meaning the paint measured
            // the pair.
            if (!(width[0] - 1.0E-4F <= 0.0F) || !(width[0] + 1.0E-4F >= 0.0F)) {
                return width[0];
            }
        }

        // Fallback: measure the first char alone.
        float[] dummyWidth = new float[2];
        paint.getTextWidths(s.substring(0, 1), dummyWidth);
        // no width at the current size: measure at a fixed size and scale back by line height
        if (dummyWidth[0] - 1.0E-4F <= 0.0F && dummyWidth[0] + 1.0E-4F >= 0.0F) {
            float textSize = paint.getTextSize();
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            count = fontMetrics.bottom - fontMetrics.top;
            paint.setTextSize(220.0F);
            fontMetrics = paint.getFontMetricsInt();
            int maxHeight = fontMetrics.bottom - fontMetrics.top;
            paint.getTextWidths(s.substring(0, 1), dummyWidth);
            // Rescales by line height: a 60 px line at the current size and 260 px at 220
            // multiplies the measured width by 60/260.
            dummyWidth[0] *= (float)count / maxHeight;
            paint.setTextSize(textSize);
        }

        // A single-char string leaves the second width at zero, so only the first char counts.
        float[] smallWidth = new float[]{0.0F, 0.0F};
        if (s.length() == 2) {
            paint.getTextWidths(s.substring(1, 2), smallWidth);
        }

        return dummyWidth[0] + smallWidth[0] * LOW_SURROGATE_FRACT;
    }

    /**
     * Random-character and class helpers for the CaptionRandom effect.
     */
    public static final class CharacterUtils {
        public static char getRandomDigitLetter() {
            return getRandomCharacter('0', '9');
        }

        public static char getRandomLowerCaseLetter() {
            return getRandomCharacter('a', 'z');
        }

        public static char getRandomUpperCaseLetter() {
            return getRandomCharacter('A', 'Z');
        }

        public static char getRandomChineseCharacter() {
            return getRandomCharacter('一', '龥');
        }

        /**
         * Picks uniformly in the inclusive range: Math.random() stays below 1, so for '0' to '9'
         * the offset is 0 to 9.99, truncated to 0 to 9.
         */
        public static char getRandomCharacter(char start, char to) {
            return (char)((int)((double)start + Math.random() * (double)(to - start + 1)));
        }

        public static boolean isDigitLetter(char character) {
            return character >= '0' && character <= '9';
        }

        public static boolean isUpperCaseLetter(char character) {
            return character >= 'A' && character <= 'Z';
        }

        public static boolean isLowerCaseLetter(char character) {
            return character >= 'a' && character <= 'z';
        }

        /**
         * Matches the same U+4E00 to U+9FA5 range used by getRandomChineseCharacter; the pattern
         * is compiled on each call.
         */
        public static boolean isChineseCharacter(char character) {
            Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5]+");
            Matcher matcher = pattern.matcher(String.valueOf(character));
            return matcher.find();
        }
    }
}
