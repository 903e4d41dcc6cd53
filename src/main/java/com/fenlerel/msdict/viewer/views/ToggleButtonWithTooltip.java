/*
 * Toggle button whose label also serves as its tooltip and content description, and which can
 * split a too-wide label onto two lines at a space near the middle. A foreground drawable is
 * either stretched over the whole view or, once text is set, drawn as four thin borders plus a
 * highlight over one of two rows divided by a separator line. onLayout computes the border, row
 * and separator geometry that onDraw uses. firstActive, changed by the up and down keys or by
 * setFirstActionPerformed, chooses which row is highlighted. Text colours are re-applied with a
 * stored alpha, and an optional upper-case transformation keeps per-character styles.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {
    protected Context context;

    protected CharSequence tooltipText;
    protected int tooltipId = -1;
    protected boolean tooltipEnabled = false;
    protected Drawable foreground;
    /**
     * True once onMeasure has tried to wrap the current text; cleared by each ordinary setText so
     * the next text is tried as well.
     */
    private boolean wrapped = false;
    /**
     * Set by onMeasure just before it writes wrapped text, so that setText keeps the unwrapped
     * tooltip and the wrapped flag.
     */
    private boolean skipTooltip = false;
    private int minWidth;
    private int alpha = 255;
    /**
     * False until initAttributes finishes; applyTextAlpha does nothing before then, including for
     * colours set during superclass construction.
     */
    boolean initialized = false;

    private ColorStateList textColors;

    private float density;
    private Paint separatorPaint;
    /**
     * Which row onDraw highlights: true for the upper row, false for the lower.
     */
    private boolean firstActive = true;
    private int separatorY;
    private int selectionWidth;
    private int horizontalPadding;
    private Rect firstRowRect;
    private Rect secondRowRect;
    private Rect[] borderRects;

    /**
     * Becomes true on the first non-empty setText and is never reset; it switches drawing and key
     * handling to the two-row mode.
     */
    private boolean hasText = false;

    private Rect drawingRect = new Rect();
    private Rect tmpRect = new Rect();

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        tooltipId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
        // Set true unconditionally, so the wrap in onMeasure depends only on minWidth and the
        // measured width.
        tooltipEnabled = true;

        Drawable drawable = typedArray.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        typedArray.recycle();

        if (null != drawable) setForeground(drawable);

        // get minWidth attribute
        typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minWidth} );
        // 0 when the layout gives no minWidth, which turns wrapping off.
        minWidth = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();

        // get textAllCaps attribute
        typedArray = context.obtainStyledAttributes(attrs, androidx.appcompat.R.styleable.AppCompatTextView);
        boolean upperCase = typedArray.getBoolean(androidx.appcompat.R.styleable.AppCompatTextView_textAllCaps, false);
        typedArray.recycle();

        // textAllCaps is read from the AppCompat attributes and applied through
        // UpperCaseTransformation.
        if (upperCase)
            setTransformationMethod(new UpperCaseTransformation(getContext()));

        density = dm.density;
        initialized = true;

        firstRowRect = new Rect();
        secondRowRect = new Rect();

        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1);
        separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));

        borderRects = new Rect[4];
        for (int i = 0; i < borderRects.length; ++i) {
            borderRects[i] = new Rect();
        }

        // Left and right inset of the separator line and of the selection width.
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Empty or null text leaves hasText as it was.
        if (null != text && text.length() != 0) {
            hasText = true;
        }

        if (!skipTooltip) {
            setTooltipText(text);
            wrapped = false;
        }
        super.setText(text, type);

        // The on and off labels are cleared after every text change, and the setters below ignore
        // any value, so toggling keeps the text given here.
        super.setTextOff(null);
        super.setTextOn(null);

        skipTooltip = false;
    }

    @Override
    public void setTextOff(CharSequence textOff) {
    }

    @Override
    public void setTextOn(CharSequence textOn) {
    }

    /**
     * Stores the tooltip and copies it into the content description; the platform tooltip setter
     * is not called.
     */
    @Override
    public void setTooltipText(CharSequence tooltip) {
        tooltipText = tooltip;
        super.setContentDescription(tooltip);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unpacked; any other state goes to the superclass unchanged. Errors
        // while unpacking are ignored, and the tooltip keeps its current value.
        if (state instanceof Bundle) {
            try {
                Bundle bundle = (Bundle)state;
                super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
                tooltipText = bundle.getCharSequence("toottipText");
            } catch (Exception ex) {
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state and the tooltip text under the same keys read on restore;
        // returns null if building the bundle throws.
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putCharSequence("toottipText", tooltipText);
            return bundle;
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public String toString() {
        return hashCode() + ": " + getText() + " (" + tooltipText + ")";
    }

    @Override
    public void setForeground(Drawable foreground) {
        this.foreground = foreground;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(drawingRect);

        if (foreground != null) {
            // Two-row mode draws the separator line at separatorY from the left padding to
            // selectionWidth, then the four borders, then the active row. All five parts use the
            // same drawable with changed bounds.
            if (hasText) {
                canvas.drawLine(drawingRect.left + horizontalPadding,
                        drawingRect.top + separatorY,
                        drawingRect.left + selectionWidth,
                        drawingRect.top + separatorY,
                        separatorPaint);

                // Each border rect is in view coordinates, so it is moved by the scroll offset.
                tmpRect.set(borderRects[0]);
                tmpRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tmpRect);
                foreground.draw(canvas);

                tmpRect.set(borderRects[1]);
                tmpRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tmpRect);
                foreground.draw(canvas);

                tmpRect.set(borderRects[2]);
                tmpRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tmpRect);
                foreground.draw(canvas);

                tmpRect.set(borderRects[3]);
                tmpRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tmpRect);
                foreground.draw(canvas);

                tmpRect.set(firstActive ? firstRowRect : secondRowRect);
                tmpRect.offset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tmpRect);
                foreground.draw(canvas);
            } else {
                // Without text, the drawable simply covers the visible area.
                foreground.setBounds(drawingRect);
                foreground.draw(canvas);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Updates the foreground's state before the superclass does, so pressed or checked looks
        // appear on the following redraw.
        if (null != foreground) foreground.setState(getDrawableState());
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return minWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // the text is only wrapped when minWidth is set in the layout
        if (getMinWidth() <= 0 || getMeasuredWidth() <= getMinWidth() || wrapped || !tooltipEnabled) return;

        // Set before any of the exits below, so each text is tried at most once, even when no
        // space is found.
        wrapped = true;

        CharSequence text = super.getText();
        if (text == null) return;

        int length = text.length();
        if (length == 0) return;

        // Searches outward from the middle and checks the right candidate first at each step. For
        // "Zoom in now" (length 11) both start at 5; next 6 and 4 are tried, and the space at 4
        // gives "Zoom", a line break and "in now". Spaces at index 0 or in the last three
        // characters are never used, and if none qualifies the text stays unchanged.
        int position1 = length / 2;
        int position2 = (length - 1) / 2;
        // Built with watcher lookups suppressed, then unsuppressed before it is set, so the view
        // treats it as normal text.
        TooltipText newText = new TooltipText();
        while (position2 > 0 && position1 < length - 3) {
            if (Character.isWhitespace(text.charAt(position1))) {
                newText.append(text.subSequence(0, position1));
                newText.append(System.getProperty("line.separator"));
                newText.append(text.subSequence(position1 + 1, length));
                newText.setSuppressWatchers(false);
                // Keeps the tooltip as the original one-line text.
                skipTooltip = true;
                super.setText(newText);
                break;
            } else if (Character.isWhitespace(text.charAt(position2))) {
                newText.append(text.subSequence(0, position2));
                newText.append(System.getProperty("line.separator"));
                newText.append(text.subSequence(position2 + 1, length));
                newText.setSuppressWatchers(false);
                skipTooltip = true;
                super.setText(newText);
                break;
            }

            ++position1;
            --position2;
        }
        // Measures again because the text now has two lines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Upper-cases text with the locale of the configuration at construction time. For a Spannable,
     * the CharacterStyle spans covering each character are recorded and re-attached one character
     * at a time to the upper-cased copy, so styling follows character positions. Plain text is
     * upper-cased without spans, and null stays null.
     */
    public static class UpperCaseTransformation implements TransformationMethod {
        private final Locale locale;

        public UpperCaseTransformation(Context context) {
            locale = context.getResources().getConfiguration().locale;
        }

        @Override
        public CharSequence getTransformation(CharSequence charSequence, View view) {
            if (charSequence instanceof  Spannable) {
                Spannable sp = (Spannable)  charSequence;
                CharacterStyle[][] styles = new CharacterStyle[sp.length()][];
                for (int i = 0; i < sp.length(); ++i) {
                    styles[i] = sp.getSpans(i, i + 1, CharacterStyle.class);
                }

                SpannableStringBuilder newString = new SpannableStringBuilder(charSequence.toString().toUpperCase(locale));
                for (int i = 0; i < styles.length; ++i) {
                    for (CharacterStyle chs : styles[i]) {
                        if (null == chs) continue;
                        newString.setSpan(chs, i, i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }

                return newString;
            }

            return charSequence != null ? charSequence.toString().toUpperCase(locale) : null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

        }
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        // Both overloads record the resulting colour list and re-apply it with alpha, which stays
        // 255 in this class.
        super.setTextColor(colors);
        textColors = getTextColors();
        applyTextAlpha();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        textColors = getTextColors();
        applyTextAlpha();
    }

    private void applyTextAlpha() {
        if (null == textColors || !initialized) return;
        super.setTextColor(textColors.withAlpha(alpha));
    }

    /**
     * SpannableStringBuilder that reports no spans of TextWatcher types while suppressWatchers is
     * true; every other query is answered normally.
     */
    public class TooltipText extends SpannableStringBuilder {
        private boolean suppressWatchers = true;

        @Override
        public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
            if (!suppressWatchers || (!TextWatcher.class.isAssignableFrom(kind)))
                return super.getSpans(queryStart, queryEnd, kind);
            return (T[]) Array.newInstance(kind, 0);
        }

        public void setSuppressWatchers(boolean suppress) {
            suppressWatchers = suppress;
        }
    }

    /**
     * Takes effect on the next draw, since no invalidate is issued here.
     */
    public void setFirstActionPerformed(boolean firstActionPerformed) {
        firstActive = firstActionPerformed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        int width = right - left;

        selectionWidth = width - horizontalPadding;
        // The separator sits at 54% of the height, for example at 54 in a view 100 pixels tall,
        // and the two row rects meet at that line.
        separatorY = (int) (height * 0.54f);


        firstRowRect.set(0, 0, width, separatorY);
        secondRowRect.set(0, separatorY, width, height);

        // Top and bottom borders are one pixel tall. The side strips run from just inside the
        // right padding to the edge and from the left edge to just inside the left padding; with
        // width 200 and right padding 10, the right strip spans x 191 to 200.
        borderRects[0].set(0, 0, getWidth(), 1); // top
        borderRects[1].set(0, height - 1, width, height); // bottom
        borderRects[2].set(width - getPaddingRight() + 1, 0, width, height);   // right
        borderRects[3].set(0, 0, getPaddingLeft() - 1, height);                // left
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only in two-row mode and while focused: up selects the upper row and down the lower. The
        // key is consumed only when the row actually changes; otherwise it goes to the superclass.
        if (isFocused() && hasText) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (firstActive) {
                        break;
                    } else {
                        firstActive = true;
                        invalidate();
                        return true;
                    }
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!firstActive) {
                        break;
                    } else {
                        firstActive = false;
                        invalidate();
                        return true;
                    }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
