package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenlerel.format.DocumentView;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.LayoutRect;
import com.fenlerel.format.ResourceResolver;
import com.fenlerel.format.SpanInfo;
import com.fenlerel.msdict.viewer.ArticleFragment;

/**
 * Shows an article: its DocumentView lays the node tree out to the view's width and draws it
 * through a TextPainter. A drag scrolls, a tap on a link opens it, a pinch zooms the text and the
 * D-pad moves between links (KeyNavigationHandler).
 */
public class ArticleView extends View implements ScaleDetector.ScaleListener {

    /** Draws an article image that a ResourceResolver loaded. */
    public interface ImageDrawer {
        void draw(Canvas onto, Paint paint, int x, int y, SpanInfo image);
    }

    /** Told what the user opens: a link's address and rel, or selected text and its word. */
    public interface LinkListener {
        void onLink(String href, String rel);

        void onWordLink(String text, String word);
    }

    /** The "TextSize" preference values and their text zooms. */
    static final String[] SIZE_NAMES = {"small", "normal", "large", "huge"};
    /**
     * Paired with SIZE_NAMES by index: "large" at index 2 gives 1.25.
     */
    static final float[] SIZE_ZOOMS = {0.8f, 1f, 1.25f, 1.5f};

    final TextPainter painter;
    final DocumentView docView;
    final ScaleDetector scaleDetector = new ScaleDetector();
    final KeyHandler keyHandler = new KeyNavigationHandler();
    LinkListener linkListener;
    ArticleFragment.ProgressListener progressListener;
    boolean zoomEnabled;
    float startZoom, downY, lastY;
    boolean dragging;

    public ArticleView(Context context) {
        this(context, null);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        painter = new TextPainter(context);
        // Only the night bit of uiMode matters. DocumentView receives the dark flag here, once, at
        // construction.
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        docView = new DocumentView(painter, new LayoutRect(), null, night == Configuration.UI_MODE_NIGHT_YES);
        scaleDetector.setListener(this);
        setFocusable(true);
    }

    public DocumentView getDocView() {
        return docView;
    }

    /** Lays out and shows root; the progress listener hears when that starts and ends. */
    public void setContent(HtmlNode root) {
        // Both listener calls wrap setContent and run on this thread, around the layout and
        // invalidate.
        if (progressListener != null)
            progressListener.onLoadStarted();
        docView.setContent(root);
        invalidate();
        if (progressListener != null)
            progressListener.onLoadFinished();
    }

    public void setProgressListener(ArticleFragment.ProgressListener listener) {
        progressListener = listener;
    }

    /** Where images come from and how they are drawn (the About page's provider does both). */
    public void setImageSource(ResourceResolver resolver, ImageDrawer drawer) {
        painter.setImageDrawer(drawer);
        docView.setResolver(resolver);
        invalidate();
    }

    public void setLinkListener(LinkListener listener) {
        linkListener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /** Takes a "TextSize" preference value; an unknown one leaves the size as it is. */
    public void setTextSize(String name) {
        for (int i = 0; i < SIZE_NAMES.length; i++)
            if (SIZE_NAMES[i].equals(name))
                setZoom(SIZE_ZOOMS[i]);
    }

    void setZoom(float zoom) {
        painter.setTextZoom(zoom);
        // A new text zoom changes the layout, so it is redone before the view redraws.
        docView.layout();
        docView.scrollBy(0);
        invalidate();
    }

    public void notifyLink(String href, String rel) {
        if (linkListener != null)
            linkListener.onLink(href, rel);
    }

    public void notifyWordLink(String text, String word) {
        if (linkListener != null)
            linkListener.onWordLink(text, word);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The article is plotted to the view's size, so a width change reflows it.
        docView.setPlot(new LayoutRect(0, 0, w, h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The painter holds the canvas only for this draw and lets go of it afterwards.
        painter.setCanvas(canvas);
        docView.draw(new LayoutRect(0, 0, getWidth(), getHeight()));
        painter.releaseCanvas();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoom is on, every event of a pinch goes to the detector until it finishes.
        // dragging is set so the pinch's last UP is not read as a tap.
        if (zoomEnabled && (scaleDetector.onTouchEvent(event) || !scaleDetector.isFinished())) {
            dragging = true;
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downY measures the touch slop; lastY measures each scroll step.
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Scrolling starts only once the finger leaves the touch slop, so a tap that moves
                // slightly still opens a link.
                if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    dragging = true;
                // A finger moving up 10 px gives lastY - y = 10, which scrolls the content by 10.
                // The view redraws only when scrollBy returns true.
                if (dragging && docView.scrollBy((int) (lastY - event.getY())))
                    invalidate();
                // lastY follows every move, even before dragging starts, so the first scroll step
                // is measured from the previous event, not from downY.
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    tap((int) event.getX(), (int) event.getY());
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** A tap on a link selects and opens it; elsewhere it is a click. */
    void tap(int x, int y) {
        // Touch points are in view coordinates; adding the scroll turns them into document
        // coordinates. A negative offset means no text lies there.
        int pos = docView.offsetAt(x + docView.getScrollX(), y + docView.getScrollY());
        DocumentView.Match link = pos < 0 ? null : docView.findLink(pos);
        if (link == null) {
            performClick();
            return;
        }
        // The two moves select the link's span, from position to position + length, before it is
        // opened.
        docView.moveTo(link.position, false);
        docView.moveTo(link.position + link.length, true);
        invalidate();
        notifyLink(link.link, docView.findAttribute(link.position, 3));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the handler declines go to View, so system keys keep working.
        if (!keyHandler.handleKey(keyCode, event, this))
            return super.onKeyDown(keyCode, event);
        // The current position is shown only when the document has items.
        if (docView.getCount() > 0)
            docView.showPosition(docView.getCurrent());
        invalidate();
        return true;
    }

    @Override
    public void onScaleBegin(ScaleDetector detector) {
        startZoom = painter.getTextZoom();
    }

    @Override
    public void onScale(ScaleDetector detector) {
        // The zoom scales from its value at the start of the pinch and is clamped to 0.5..3. For
        // example, 1.25 × 3 = 3.75 becomes 3.
        setZoom(Math.max(0.5f, Math.min(3f, startZoom * detector.getScaleFactor())));
    }

    @Override
    public void onScaleEnd(ScaleDetector detector) {
        // The relayout during the pinch may have moved the current position out of sight.
        if (docView.getCount() > 0)
            docView.showPosition(docView.getCurrent());
        invalidate();
    }
}
