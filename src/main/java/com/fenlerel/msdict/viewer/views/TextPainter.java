/*
 * Implements TextRenderer on an Android Canvas for layout code that measures and draws in integer
 * units: toScreen multiplies by scale, and toUnits divides by it and rounds. applyFont configures
 * the one shared Paint with size, typeface and synthetic bold or italic. It caches the last size,
 * face and flags so that repeated calls skip work, and setScale, setTextZoom and setDensity reset
 * that cache. In small caps mode 1, text is split into runs of lower case and non-lower-case
 * letters, and lower case runs are drawn as upper case at a reduced size. Drawing calls need a
 * canvas from setCanvas; without one they set the skipped flag, so the caller can tell that the
 * pass drew nothing.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.LongRef;
import com.fenlerel.format.SpanInfo;
import com.fenlerel.format.TextRenderer;

/**
 * Paints one style of text at a time.
 */
public class TextPainter implements TextRenderer
{
    /**
     * The Canvas set externally.
     */
    private Canvas canvas;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refreshed by applyFont only when size, face or flags actually changed; getLineHeight and
     * getDescent read from it.
     */
    private Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    /**
     * Colours are ARGB ints; the setters force alpha to fully opaque.
     */
    protected int textColor = 0xff000000, lineColor = 0xff000000, fillColor = 0xffffffff;
    /**
     * The value -1 matches no real value, so the next applyFont reapplies size, style and face.
     */
    private int lastSize = -1, lastFlags = -1, lastFace = -1;
    private float scale = 1;
    public boolean highlighted = false;
    /**
     * Only mode 1 changes measuring and drawing; every other value draws text as given.
     */
    private int smallCapsMode;
    private float smallCapsSize;
    private DisplayMetrics metrics;
    private boolean skipped;
    private ArticleView.ImageDrawer imageDrawer;
    float density = 1;
    float textZoom = 1;
    private Typeface typeface;

    /**
     * Is true if previous text drawing has been skipped because canvas was
     * null.
     * 
     * @return true if previous text drawing has been skipped because canvas was
     *         null.
     * 
     */
    public boolean isSkipped()
    {
        return skipped;
    }

    protected static boolean isLowerAscii(char c)
    {
        return 'a' <= c && c <= 'z';
    }

    public TextPainter(Context context)
    {
        // scaledDensity from these metrics multiplies every text size in applyFont.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/MSANDRSYM.ttf");
    }

    /**
     * Sets scale to be used at drawing.
     * 
     * @param scale
     */
    public void setScale(float scale)
    {
        this.scale = scale;
        lastSize = -1;
        lastFlags = -1;
        lastFace = -1;
    }

    public void setTextZoom(float zoom)
    {
        this.textZoom = zoom;
        lastSize = -1;
        lastFlags = -1;
        lastFace = -1;
    }

    public float getTextZoom()
    {
        return textZoom;
    }

    public void setImageDrawer(ArticleView.ImageDrawer drawer)
    {
        this.imageDrawer = drawer;
    }

    /**
     * Sets canvas to be drawn at next painting event.
     */
    public void setCanvas(Canvas canvas)
    {
        this.canvas = canvas;
        skipped = false;
    }

    protected int toUnits(float screen)
    {
        // Adds 0.5 and truncates to round; for example, scale 2 and 15 pixels give 7.5 + 0.5,
        // which becomes 8 units.
        return (int) (screen / scale + 0.5);
    }

    protected float toScreen(int units)
    {
        return units * scale;
    }

    /**
     * Returns the upper case version of an ASCII lower case letter; other
     * characters are returned unchanged.
     */
    protected static char toUpper(char c)
    {
        if (isLowerAscii(c))
            c = (char) (c - 'a' + 'A');
        return c;
    }

    /**
     * Advances pos past the run of characters that are all lower case or all
     * not lower case, decreasing count accordingly. Returns true if the run
     * is lower case.
     */
    protected static boolean nextRun(char[] text, LongRef pos, LongRef count)
    {
        long index = pos.value;
        long i = index + count.value;
        // Requires count.value > 0, since the first character is read unconditionally. Example:
        // "abCD" at pos 0 with count 4 returns true, leaving pos 2 and count 2.
        boolean lower = isLowerAscii(text[(int) (index++)]);
        while (index < i && isLowerAscii(text[(int) index]) == lower)
            ++index;
        count.value -= (index - pos.value);
        pos.value = index;
        return lower;
    }

    protected char[] charBuf = new char[1];

    protected float[] widthBuf = new float[1];

    /**
     * Measures a single character using the current font. Returns width.
     */
    @Override
    public int measureChar(char c)
    {
        // Mode 1 draws lower case letters as smaller capitals
        if (smallCapsMode == 1 && isLowerAscii(c))
        {
            // Lower case letters are measured as their capital at smallCapsSize, matching how
            // drawText renders them.
            charBuf[0] = toUpper(c);
            float oldSize = paint.getTextSize();
            paint.setTextSize(smallCapsSize);
            paint.getTextWidths(charBuf, 0, 1, widthBuf);
            // The Paint is shared, so its size is restored for later calls.
            paint.setTextSize(oldSize);
        }
        else
        {
            charBuf[0] = c;
            paint.getTextWidths(charBuf, 0, 1, widthBuf);
        }
        return toUnits(widthBuf[0]);
    }

    protected void updateSmallCapsSize()
    {
        if (smallCapsMode == 1)
        {
            Rect capBounds = new Rect(), smallBounds = new Rect();
            paint.getTextBounds("A", 0, 1, capBounds);
            paint.getTextBounds("a", 0, 1, smallBounds);
            // Both tops are negative, so the ratio is positive. Example: size 20, "A" top -14 and
            // "a" top -10 give 20 × 10 / 14 ≈ 14.3, so capitals drawn at that size stand as tall
            // as a lower case letter.
            smallCapsSize = smallBounds.top * paint.getTextSize()
                    / capBounds.top;
        }
    }

    protected static char[] toUpperCopy(char[] text, int pos, int count)
    {
        // Builds a new array so the caller's text is never changed; it is filled from the end
        // backwards.
        char[] upper = new char[count];
        while (count > 0)
        {
            --count;
            upper[count] = toUpper(text[pos + count]);
        }
        return upper;
    }

    @Override
    public int getLineHeight()
    {
        // Ascent is negative, so descent minus ascent is the full line height in pixels before
        // conversion.
        return toUnits(fontMetrics.descent - fontMetrics.ascent);
    }

    @Override
    public int getDescent()
    {
        return toUnits(fontMetrics.descent);
    }

    /**
     * Measures given text using the current font. Returns width.
     */
    @Override
    public int measureText(char[] text, int pos, int count)
    {
        if (smallCapsMode != 1)
            return toUnits(paint.measureText(text, pos, count));
        float width = 0;
        {
            float oldSize;
            int pos1;
            LongRef count1 = new LongRef(), pos2 = new LongRef();
            count1.value = count;
            pos2.value = pos;
            while (count1.value > 0)
            {
                // nextRun moves pos2 to the end of the run and reduces count1; pos1 is that end
                // and pos the start, so each run spans pos to pos1.
                boolean lower = nextRun(text, pos2, count1);
                pos1 = (int) pos2.value;
                if (lower)
                {
                    oldSize = paint.getTextSize();
                    paint.setTextSize(smallCapsSize);
                    width += paint.measureText(toUpperCopy(text, pos, pos1 - pos), 0,
                        pos1 - pos);
                    paint.setTextSize(oldSize);
                }
                else
                    width += paint.measureText(text, pos, pos1 - pos);
                // The next run starts where this one ended, keeping pos in step with pos2.
                pos = pos1;
            }
        }
        return toUnits(width);
    }

    @Override
    public boolean composesDiacritics()
    {
        return true;
    }

    @Override
    public boolean canScale()
    {
        return true;
    }

    @Override
    public void applyFont(int face, int size, int flags, int smallCaps)
    {
        smallCapsMode = smallCaps;
        boolean changed = false;
        if (lastSize != size)
        {
            // Example: scale 1, density 1, scaledDensity 2, zoom 1 and size code 2 give 2 × 18 =
            // 36 pixels.
            float s = scale * density * metrics.scaledDensity * textZoom;
            // Size codes 0, 2 and 3 map to 14, 18 and 20; every other code uses 16.
            switch (size)
            {
            case 0:
                s *= 14;
                break;
            case 2:
                s *= 18;
                break;
            case 3:
                s *= 20;
                break;
            default:
                s *= 16;
                break;
            }
            paint.setTextSize(s);
            lastSize = size;
            changed = true;
        }
        // Flag 2 selects bold, flag 4 italic
        flags = ((flags & 2) != 0 ? Typeface.BOLD : 0) | ((flags & 4) != 0 ? Typeface.ITALIC : 0);
        if (lastFlags != flags || lastFace != face)
        {
            Typeface f;
            // Faces 1 to 3 share the font loaded from assets; the others map to platform families,
            // and unknown faces use the default family.
            switch (face)
            {
            case 1:
            case 2:
            case 3:
                f = typeface;
                break;
            case 8:
                f = Typeface.create(Typeface.MONOSPACE, flags);
                break;
            case 4:
                f = Typeface.create(Typeface.SERIF, flags);
                break;
            case 5:
                f = Typeface.create(Typeface.SANS_SERIF, flags);
                break;
            case 6:
                f = Typeface.create("Cursive", flags);
                break;
            case 7:
                f = Typeface.create("Fantasy", flags);
                break;
            default:
                f = Typeface.defaultFromStyle(flags);
            }
            // fake holds the styles requested but not provided by the chosen typeface. For
            // example, bold italic on a family that only offers bold leaves italic, which is
            // simulated by skewing.
            int fake = flags & (~f.getStyle());
            paint.setFakeBoldText((fake & Typeface.BOLD) != 0);
            if ((fake & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);
            else
                paint.setTextSkewX(0);
            paint.setTypeface(f);
            lastFlags = flags;
            lastFace = face;
            changed = true;
        }
        if (changed)
            paint.getFontMetrics(fontMetrics);
        // This runs after the text size is set, so the small caps size follows the current font on
        // every call.
        updateSmallCapsSize();
    }

    /**
     * Draws an article item at the specified position with specified zoom
     * factor.
     * 
     * @param x
     *            Horizontal position to draw to
     * @param y
     *            Vertical position to draw to
     * @param spi
     *            The article item to draw
     * @param zoom
     */
    @Override
    public void drawArticleItem(int x, int y, SpanInfo spi, float zoom)
    {
        // Without an image drawer the item is silently ignored and skipped is not set.
        if (imageDrawer != null)
        {
            if (canvas == null)
            {
                skipped = true;
                return;
            }
            // Set scale
            canvas.scale(scale * zoom, scale * zoom);
            // The canvas is already scaled by scale × zoom, so dividing by zoom turns unit
            // coordinates into exactly x × scale screen pixels.
            imageDrawer.draw(canvas, paint, (int) (x / zoom + 0.5), (int) (y / zoom + 0.5), spi);
            // Reset scale
            canvas.scale(1 / (scale * zoom), 1 / (scale * zoom));
        }
    }

    /**
     * @see com.fenlerel.format.TextRenderer#drawLine(int, int, int, int)
     */
    @Override
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if (canvas == null)
        {
            skipped = true;
            return;
        }
        paint.setColor(lineColor);
        canvas.drawLine(toScreen(x1), toScreen(y1), toScreen(x2), toScreen(y2), paint);
    }

    /**
     * @see com.fenlerel.format.TextRenderer#drawPoint(int, int)
     */
    @Override
    public void drawPoint(int x, int y)
    {
        if (canvas == null)
        {
            skipped = true;
            return;
        }
        paint.setColor(lineColor); // Use lineColor
        canvas.drawPoint(toScreen(x), toScreen(y), paint); // Draw the point
    }

    /**
     * @see com.fenlerel.format.TextRenderer#fillRect(int, int, int, int)
     */
    @Override
    public void fillRect(int left, int top, int right, int bottom)
    {
        if (canvas == null)
        {
            skipped = true;
            return;
        }
        Paint.Style oldStyle = paint.getStyle();
        paint.setStyle(Paint.Style.FILL); // Set style to fill
        paint.setColor(fillColor); // Use fillColor
        // Draw the rectangle
        canvas.drawRect(toScreen(left), toScreen(top), toScreen(right), toScreen(bottom), paint);
        paint.setStyle(oldStyle); // Restore old style
    }

    // Methods for setup
    /**
     * @see com.fenlerel.format.TextRenderer#setFillColor(long)
     */
    @Override
    public void setFillColor(long color)
    {
        // The long is cut to its low 32 bits and alpha is forced opaque; for example, 0x336699
        // becomes 0xff336699.
        fillColor = (int) (color) | 0xff000000;
    }

    /**
     * @see com.fenlerel.format.TextRenderer#setLineColor(long)
     */
    @Override
    public void setLineColor(long color)
    {
        lineColor = (int) (color) | 0xff000000;
    }

    /**
     * @see com.fenlerel.format.TextRenderer#setTextColor(long)
     */
    @Override
    public void setTextColor(long color)
    {
        textColor = (int) (color) | 0xff000000;
    }

    // Methods for drawing
    /**
     * @see com.fenlerel.format.TextRenderer#onSpan(int, int, int)
     */
    @Override
    public void onSpan(int x, int y, int w)
    {
    }

    /**
     * @see com.fenlerel.format.TextRenderer#drawText(char[], int, int, int,
     *      int)
     */
    @Override
    public void drawText(char[] text, int pos, int count, int x, int y)
    {
        if (canvas == null)
        {
            skipped = true;
            return;
        }
        paint.setColor(textColor); // Use textColor
        if (smallCapsMode != 1)
        {
            drawChars(text, pos, count, toScreen(x), toScreen(y));
        }
        else
        {
            float width = 0;
            float oldSize;
            int pos1;
            LongRef count1 = new LongRef(), pos2 = new LongRef();
            count1.value = count;
            pos2.value = pos;
            // width is the screen x of the next run; it starts at the converted x and grows by
            // each run's measured width.
            width = toScreen(x);
            while (count1.value > 0)
            {
                boolean lower = nextRun(text, pos2, count1);
                pos1 = (int) pos2.value;
                if (lower)
                {
                    oldSize = paint.getTextSize();
                    paint.setTextSize(smallCapsSize);
                    char[] upper = toUpperCopy(text, pos, pos1 - pos);
                    canvas.drawText(upper, 0, pos1 - pos, width, toScreen(y), paint);
                    // Measured while the reduced size is still set, so the advance matches what
                    // was just drawn.
                    width += paint.measureText(upper, 0, pos1 - pos);
                    paint.setTextSize(oldSize);
                }
                else
                {
                    // Goes through drawChars so that non-lower-case runs are drawn the same way as
                    // in the plain path.
                    drawChars(text, pos, pos1 - pos, width, toScreen(y));
                    width += paint.measureText(text, pos, pos1 - pos);
                }
                pos = pos1;
            }
        }
    }

    void drawChars(char[] text, int begin, int count, float x, float y)
    {
        canvas.drawText(text, begin, count, x, y, paint);
    }

    @Override
    public void onRegion(int x, int y, int right, int bottom)
    {
    }

    @Override
    public int getCapabilities()
    {
        return 7;
    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void setClipRect(int x, int y, int right, int bottom)
    {
        if (canvas == null)
        {
            skipped = true;
            return;
        }
    }

    @Override
    public long pickColor(long active, long inactive)
    {
        // Both arguments are ignored; the result depends only on the highlighted flag.
        if (!highlighted)
            return -8355712L;
        else
            return -13082478L;
    }

    @Override
    public long getDefaultValue(long type, long defaultV)
    {
        // Returns -1 for every type, whatever default is passed.
        return -1;
    }

    /**
     * Stops painting and releases the canvas.
     */
    @Override
    public void releaseCanvas()
    {
        if (canvas != null)
        {
            // Going through setCanvas also clears skipped.
            setCanvas(null);
        }
    }

    /**
     * Sets the density.
     * 
     * @param f
     */
    @Override
    public void setDensity(float f)
    {
        // Density only affects text size, so only lastSize is reset, and only when the value
        // actually changes.
        if (density == f)
            return;
        density = f;
        lastSize = -1;
    }

    @Override
    public boolean canMeasure()
    {
        return true;
    }
}
