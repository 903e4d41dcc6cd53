/*
 * Lets layout code draw in document coordinates on a TextRenderer. Every call that takes a
 * position subtracts the viewport's scroll offset minus its screen offset, then passes the call to
 * the canvas. When the canvas does not compose combining marks itself, drawText and measureText
 * split the text at each mark in U+0300 to U+036F and handle the runs between them. drawDiacritic
 * then paints each mark as a small bit pattern over the preceding character. beginDraw and endDraw
 * bracket a drawing pass through the active flag, and the colour, font and metric calls go
 * straight to the canvas.
 */
package com.fenlerel.format;

import android.graphics.Point;

import com.fenlerel.debug.DebugLog;

// draws text, diacritics and images on the underlying canvas, translated through the viewport

public class DocumentRenderer
{
    /**
     * Holds no metrics of its own in this class; every width, height and descent used here comes
     * from this canvas.
     */
    TextRenderer canvas;
    Viewport viewport; // used to translate document coordinates to canvas coordinates

    /**
     * True between a beginDraw that returned true and the next endDraw; the constructor starts it
     * false.
     */
    boolean active;
    
    public DocumentRenderer (TextRenderer canvas, Viewport viewport, ResourceResolver resolver)
    {
        this.canvas = canvas;
        this.viewport = viewport;
        active = false;
        this.resolver = resolver;
    }
    
    public void setResolver (ResourceResolver resolver)
    {
        this.resolver = resolver;
    }
    
    public void setFillColor (long color)
    {
        canvas.setFillColor(color);
    }
    
    public void setStrokeColor (long color)
    {
        canvas.setLineColor(color);
    }
    
    public void setTextColor (long color)
    {
        canvas.setTextColor(color);
    }
    
    private boolean dark;
    
    public boolean isDark()
    {
        return dark;
    }
    
    public void setDark (boolean value)
    {
        dark = value;
    }
    
    public long getDefaultValue(long type, long defaultValue)
    {
        return canvas.getDefaultValue(type, defaultValue);
    }
    
    public long pickColor (long active, long inactive)
    {
        return canvas.pickColor(active, inactive);
    }
    
    public int getCapabilities()
    {
        return canvas.getCapabilities();
    }
    
    public Format getState()
    {
        return viewport.getState();
    }
    
    /**
     * All four edges shift by the same offset, so width and height are kept. Example: scrollX 100
     * and screenX 10 give an offset of 90, so a left edge at document x 150 lands at canvas x 60.
     */
    public void fillRect (int left, int top, int right, int bottom)
    {
        // translate to canvas coordinates
        left = left - (viewport.getScrollX() - viewport.getScreenX());
        top = top - (viewport.getScrollY() - viewport.getScreenY());
        
        right = right - (viewport.getScrollX() - viewport.getScreenX());
        bottom = bottom - (viewport.getScrollY() - viewport.getScreenY());
        
        canvas.fillRect(left, top, right, bottom);
    }
    
    public void drawLine (int left, int top, int right, int bottom)
    {
        // translate to canvas coordinates
        left = left - (viewport.getScrollX() - viewport.getScreenX());
        top = top - (viewport.getScrollY() - viewport.getScreenY());
        
        right = right - (viewport.getScrollX() - viewport.getScreenX());
        bottom = bottom - (viewport.getScrollY() - viewport.getScreenY());
        
        canvas.drawLine(left, top, right, bottom);
    }
    
    /**
     * A null array draws nothing. Only the start position is translated; every run and mark after
     * it reuses the translated yPos, and xPos advances by measured run widths.
     */
    public void drawText (char [] text, int offset, int size, int xPos, int yPos)
    {
        if (null == text)
            return;
        
        // translate to real canvas-coords
        xPos = xPos - (viewport.getScrollX() - viewport.getScreenX());
        yPos = yPos - (viewport.getScrollY() - viewport.getScreenY());
        
        // see if the canvas composes diacritics itself
        if (canvas.composesDiacritics())
        {
            // just show it off
            canvas.drawText(text, offset, size, xPos, yPos);
            
            return;
        }
        
        // do diacritic composition ourselves
        int previous = offset;
        // nextDiacriticIndex scans to the end of the whole array rather than to offset + size, so
        // current may pass end; the loop test keeps only marks inside the range. Example: "e" then
        // U+0301 with offset 0 and size 2 gives current 1. "e" is drawn, xPos moves past it and
        // the acute is drawn. previous becomes 2, the next search returns 2, and the final call
        // draws an empty run.
        int current = nextDiacriticIndex (text, offset);
        int end = offset + size;
        
        while (current < end)
        {
            canvas.drawText(text, previous, current - previous, xPos, yPos);
            
            // move forward on the screen axis
            xPos += canvas.measureText(text, previous, current - previous);
            
            int charWidth; // the width of the char we're going to put over
            // current equal to previous means the mark starts the range or follows another mark,
            // so there is no base character to measure and a third of the line height stands in as
            // its width.
            if (current != previous)
                charWidth = canvas.measureChar(text[current - 1]);
            else
            {
                DebugLog.check (false); // the text is bad
                charWidth = canvas.getLineHeight() / 3;
            }
            
            // xPos is now the right edge of the base character, so this centres the mark over it.
            // With a width of 7, the origin sits (7+1)/2 = 4 pixels to the left, and the metric
            // method then adds the pattern's own offset.
            drawDiacritic (xPos - (charWidth + 1)/2,
                    yPos,
                    text[current]);
            
            previous = current + 1;
            current = nextDiacriticIndex (text, previous);
        }
        
        canvas.drawText(text, previous, end - previous, xPos, yPos);
    }
    
    /**
     * Returns the width drawText advances over. Without composition it sums the runs between marks
     * and adds nothing for the marks, since they are painted over the previous character instead
     * of taking space.
     */
    public int measureText (char [] text, int offset, int size)
    {
        if (canvas.composesDiacritics())
        {
            // just ask it, we're not doing lambdas or kerning
            return canvas.measureText (text, offset, size);
        }

        // do diacritic composition ourselves
        int previous = offset;
        int current = nextDiacriticIndex (text, offset);
        int end = offset + size;
        
        int length = 0;
        
        while (current < end)
        {
            length += canvas.measureText(text, previous, current - previous);
            
            previous = current + 1;
            current = nextDiacriticIndex (text, previous);
        }
        
        length += canvas.measureText(text, previous, end - previous);
        
        return length;
    }

    public int measureChar (char c)
    {
        return canvas.measureChar(c);
    }
    
    public int getLineHeight ()
    {
        return canvas.getLineHeight();
    }

    public void applyFont (int face, int size, int flags, int smallCaps)
    {
        canvas.applyFont(face, size, flags, smallCaps);
    }

    public int getDescent ()
    {
        return canvas.getDescent();
    }
    
    public void setClipRect (int left, int top, int right, int bottom)
    {
        canvas.setClipRect(left, top, right, bottom);
    }
    
    /**
     * Refuses a nested pass by returning false; the canvas is told nothing at the start of a pass,
     * only at its end through onFinish.
     */
    public boolean beginDraw ()
    {
        if (active)
            return false;
        
        active = true;
        
        return true;
    }
    
    /**
     * Clears the flag after onFinish so the next beginDraw succeeds; without an open pass only the
     * debug check notices.
     */
    public void endDraw ()
    {
        DebugLog.check (active);
        
        canvas.onFinish();
        
        active = false;
    }
    
    // return true if the underlying canvas is a simple text one (parsing <span> made no sense)
    public boolean isPlainText ()
    {
        return canvas.canMeasure();
    }
    
    
    // draws an image at the given document position
    public void drawImage (
            int xPos, int yPos,
            SpanInfo info,
            float scaleFactor)
    {
        if (null == info)
            return;

        // translate to real canvas-coords
        xPos = xPos - (viewport.getScrollX() - viewport.getScreenX());
        yPos = yPos - (viewport.getScrollY() - viewport.getScreenY());
        
        canvas.drawArticleItem(xPos, yPos, info, scaleFactor);
    }
    
    ResourceResolver resolver;
    /**
     * With no resolver set, null is returned; exceptions thrown by the resolver reach the caller.
     */
    public SpanInfo loadImage (String relativeName) throws Exception
    {
        if (null != resolver)
            return resolver.loadImage(relativeName);
        
        return null;
    }
    
    // utility method for attribute parsing with units
    // multiplies both values and divides by ten, rounding
    public static int scaleAndRound (int limit, int value)
    {
        // Adding 5 before the integer division rounds halves up: limit 15 and value 7 give (105 +
        // 5) / 10 = 11. Java division truncates toward zero, so a product of -105 gives -10.
        return ((limit * value) + 5) /10;
    }
    
    // end of public interface

    int getSelectionStart ()
    {
        return viewport.getSelectionStart();
    }
    
    int getSelectionEnd ()
    {
        // End is start plus length, so a selection starting at 4 with length 3 ends at 7, one past
        // its last index.
        return viewport.getSelectionStart() + viewport.getSelectionLength();
    }

    boolean hasSelection ()
    {
        return 0 != viewport.getSelectionLength();
    }
    
    /**
     * Returns the first index at or after startIndex whose char lies in the combining diacritical
     * marks block, U+0300 to U+036F. Returns text.length when there is none, including at once
     * when startIndex is already at or past the end.
     */
    static int nextDiacriticIndex (char [] text, int startIndex)
    {
        int end = text.length;
        
        while (startIndex < end)
        {
            if ((int) text[startIndex] >= 0x300 &&
                    (int) text[startIndex] <= 0x36f)
            {
                return startIndex;
            }
            
            startIndex++;
        }
        
        return end; // that's right, it still ends!
    }
    
    public final static GlyphPattern GRAVE = new GlyphPattern (
            2, 2,
            new short [] { 0x80, 0x40 });

    public final static GlyphPattern ACUTE = new GlyphPattern (
            2, 2,
            new short [] { 0x40, 0x80 });
    
    public final static GlyphPattern TILDE = new GlyphPattern (
            6, 2,
            new short [] { 0x64, 0x98 });
    
    public final static GlyphPattern MACRON = new GlyphPattern (
            6, 1,
            new short [] { 0xfc }); // which is not bad at all, since we can't fill a line.. much
    
    public final static GlyphPattern BREVE = new GlyphPattern (
            6, 3,
            new short [] { 0x48, 0x48, 0x30 });
    
    public final static GlyphPattern DOT_ABOVE = new GlyphPattern (
            1, 1,
            new short [] { 0x80 });

    public final static GlyphPattern DIAERESIS = new GlyphPattern (
            4, 1,
            new short [] { 0x90 });

    public final static GlyphPattern RING_ABOVE = new GlyphPattern (
            6, 3,
            new short [] { 0x30, 0x48, 0x30 });
    
    public final static GlyphPattern CARON = new GlyphPattern (
            5, 3,
            new short [] { 0x88, 0x50, 0x20 });

    public final static GlyphPattern DOT_BELOW = new GlyphPattern (
            1, 1,
            new short [] { 0x80 });

    public final static GlyphPattern CEDILLA = new GlyphPattern (
            6, 4,
            new short [] { 0x20, 0x70, 0x08, 0x70 });

    public final static GlyphPattern OGONEK = new GlyphPattern (
            6, 4,
            new short [] { 0x20, 0x40, 0x48, 0x30 });

    public final static GlyphPattern STROKE_OVERLAY = new GlyphPattern (
            6, 1,
            new short [] { 0xfc });

    /**
     * width counts columns and height counts rows, with one bitmap entry per row. drawPattern
     * tests bits from 0x80 downward, so only the low eight bits matter and at most eight columns
     * can be lit.
     */
    static final class GlyphPattern
    {
        public final int width;
        public final int height;
        public final short [] bitmap; // with this width!!

        GlyphPattern (int width, int height, short [] bitmap)
        {
            this.width = width;
            this.height = height;
            this.bitmap = bitmap;
        }
    }

    /**
     * Each metric method writes the pattern's offset from the centring point into point and
     * returns the pattern. Marks above the letter use -height, which puts their first row one cap
     * height above yPos.
     */
    GlyphPattern graveMetrics (int height, Point point)
    {
        point.x = -1;
        point.y = -height;
        
        return GRAVE;
    }
    
    GlyphPattern acuteMetrics (int height, Point point)
    {
        point.x = -0;
        point.y = -height;
        
        return ACUTE;
    }
    
    GlyphPattern tildeMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = -height;
    
        return TILDE;
    }
    
    GlyphPattern macronMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = -height;
    
        return MACRON;
    }
    
    GlyphPattern breveMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = -height;
    
        return BREVE;
    }
    
    GlyphPattern dotAboveMetrics (int height, Point point)
    {
        point.x = -0;
        point.y = -height;
    
        return DOT_ABOVE;
    }
    
    GlyphPattern diaeresisMetrics (int height, Point point)
    {
        point.x = -2;
        point.y = -height;
    
        return DIAERESIS;
    }
    
    GlyphPattern ringMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = -height;
    
        return RING_ABOVE;
    }
    
    GlyphPattern caronMetrics (int height, Point point)
    {
        point.x = -2;
        point.y = -height;
    
        return CARON;
    }
    
    /**
     * Ignores the height: the dot's row sits 2 pixels past yPos, on the side opposite the marks
     * above.
     */
    GlyphPattern dotBelowMetrics (int height, Point point)
    {
        point.x = 0;
        point.y = +2;
    
        return DOT_BELOW;
    }
    
    GlyphPattern cedillaMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = 0;
    
        return CEDILLA;
    }

    GlyphPattern ogonekMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = 0;
    
        return OGONEK;
    }

    /**
     * Half the cap height, truncated by integer division; a height of 16 gives -8.
     */
    GlyphPattern strokeOverlayMetrics (int height, Point point)
    {
        point.x = -3;
        point.y = -(height/2);
    
        return STROKE_OVERLAY;
    }
    
    /**
     * xPos and yPos are already canvas coordinates, because drawText translated them. Example:
     * line height 20 and descent 4 give a cap height of 16, so an acute requested at (40, 100)
     * draws its first row at (40, 84).
     */
    void drawDiacritic (int xPos, int yPos, char diacritic)
    {
        GlyphPattern gp;
        Point point = new Point ();
        
        // based on the requested cap height, we need to get the diacritic metrics
        // requires: established font cap-height and ascent; we'll work only with those
        
        int capHeight = canvas.getLineHeight() - canvas.getDescent();
        
        switch ((int) diacritic)
        {
        case 0x0300: // GRAVE
            gp = graveMetrics (capHeight, point);
            break;
        case 0x0301: // ACUTE
            gp = acuteMetrics (capHeight, point);
            break;
        
        case 0x0303: // TILDE
            gp = tildeMetrics (capHeight, point);
            break;
        case 0x0304: // MACRON
            gp = macronMetrics (capHeight, point);
            break;
        
        case 0x0306: // BREVE
            gp = breveMetrics (capHeight, point);
            break;
        case 0x0307: // DOT_ABOVE
            gp = dotAboveMetrics (capHeight, point);
            break;
            
        case 0x0308: // DIAERESIS
            gp = diaeresisMetrics (capHeight, point);
            break;

        case 0x030a: // RING_ABOVE
            gp = ringMetrics (capHeight, point);
            break;

        case 0x030c: // CARON
            gp = caronMetrics (capHeight, point);
            break;

        case 0x0323: // DOT_BELOW
            gp = dotBelowMetrics (capHeight, point);
            break;

        case 0x0327: // CEDILLA
            gp = cedillaMetrics (capHeight, point);
            break;

        case 0x0328: // OGONEK
            gp = ogonekMetrics (capHeight, point);
            break;

        case 0x0335: // STROKE_OVERLAY
            gp = strokeOverlayMetrics (capHeight, point);
            break;
            
        // A mark in the scanned range with no pattern here draws nothing; only the debug check
        // reports it.
        default: 
            DebugLog.check (false);
            return;
        }

        drawPattern (xPos + point.x, yPos + point.y, gp);
    }
    
    /**
     * Pattern pixel (x, y) is drawn when bit 0x80 >> x of bitmap[y] is set, and lands at (xPos +
     * x, yPos + y) through canvas.drawPoint. For a row value of 0xa0 and width 3, columns 0 and 2
     * are drawn.
     */
    void drawPattern (int xPos, int yPos, GlyphPattern gp)
    {
        for (int y = 0; y < gp.height; y++)
        {
            int xAdvance = xPos;
            int pixelMask = 0x80;
            for (int x = 0; x < gp.width; x++)
            {
                if (0 != (gp.bitmap[y] & pixelMask))
                    canvas.drawPoint (xAdvance, yPos);
                
                xAdvance++;
                pixelMask = pixelMask >> 1;
            }
            
            yPos++;
        }
    }

    boolean canScale ()
    {
        return canvas.canScale();
    }
    
    /**
     * Keeps its own copy of the scale as well as sending it to the canvas, so getScale answers
     * without asking the canvas; the copy starts at 1.
     */
    void setScale (float value)
    {
        scale = value;
        canvas.setScale(value);
    }
    
    float getScale ()
    {
        return scale;
    }
    
    float scale = 1;
}
