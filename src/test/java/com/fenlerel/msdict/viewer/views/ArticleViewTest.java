package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenlerel.LongRef;
import com.fenlerel.format.DocumentView;
import com.fenlerel.format.Format;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.LineBox;
import com.fenlerel.format.LayoutRect;
import com.fenlerel.format.SpanInfo;
import com.fenlerel.format.TextFormatter;
import com.fenlerel.format.DocumentRenderer;
import com.fenlerel.format.TextRuns;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.index.BitInflater;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.parser.CharDecoder;
import com.fenlerel.msdict.parser.DecoderFactory;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics measure and draw real text, so widths and line breaks are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {

    /**
     * The hrefs of tapped links, and "word:" entries for word links, in tap order.
     */
    final List<String> links = new ArrayList<>();

    /**
     * The text, when not null, goes into a child of type 1 of the new node.
     */
    static HtmlNode add(HtmlNode parent, int type, String text) {
        HtmlNode node = parent.addNewChild(type);
        if (text != null) node.addNewChild(1).setText(text);
        return node;
    }

    /**
     * The href is stored as attribute 1.
     */
    static HtmlNode link(HtmlNode parent, String text, String href) {
        HtmlNode a = add(parent, 7, text);
        a.setAttribute(1, href);
        return a;
    }

    /** body: h1, a paragraph with a link, a list and a 2x2 table. */
    static HtmlNode article() {
        HtmlNode body = HtmlNode.create(0);
        add(body, 14, "Lexicon");
        HtmlNode p = add(body, 2, null);
        link(p, "other", "see:other");
        p.addNewChild(1).setText(" words are listed in the entries below, with their senses in order of use.");
        HtmlNode ul = add(body, 8, null);
        add(ul, 9, "first sense");
        add(ul, 9, "second sense");
        HtmlNode table = add(body, 4, null);
        for (String[] row : new String[][] {{"a", "x"}, {"bbbbbb", "y"}}) {
            HtmlNode tr = add(table, 5, null);
            add(tr, 6, row[0]);
            add(tr, 6, row[1]);
        }
        return body;
    }

    /**
     * Plain sizes used as measure specs carry mode UNSPECIFIED. layout() then fixes the bounds to
     * width by 640.
     */
    ArticleView view(HtmlNode root, int width) {
        ArticleView view = new ArticleView(RuntimeEnvironment.getApplication());
        view.measure(width, 640);
        view.layout(0, 0, width, 640);
        view.setContent(root);
        view.setLinkListener(new ArticleView.LinkListener() {
            public void onLink(String href, String rel) { links.add(href); }
            public void onWordLink(String text, String word) { links.add("word:" + word); }
        });
        // The tests read lines only after this first draw into a bitmap of the view's size.
        view.draw(new Canvas(Bitmap.createBitmap(width, 640, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Returns the first line whose text equals text. Throws an AssertionError naming the text when
     * there is none.
     */
    static LineBox lineOf(DocumentView dv, String text) {
        for (int i = 0; i < dv.getLineCount(); i++)
            if (dv.getTextRange(dv.getLine(i).start, dv.getLine(i).length, true).equals(text)) return dv.getLine(i);
        throw new AssertionError(text);
    }

    @Test
    public void sampleArticleIsLaidOutInReadingOrderAndItsLinkOpensOnTap() throws Exception {
        DictionaryReader reader = new DictionaryReader(BitInflater::new);
        reader.load(new FileRecordStore(new File("stubs/data/sample.dic")));
        HtmlNode article = reader.parseFromBytes("BAT".getBytes(StandardCharsets.UTF_8), true,
                new CharDecoder("UTF-8"), new DecoderFactory(), (main, alt) -> { }, new LongRef());
        ArticleView view = view(article, 360);
        DocumentView dv = view.getDocView();
        assertEquals(2, dv.getLineCount());
        LineBox prev = null;
        for (int i = 0; i < dv.getLineCount(); i++) {
            LineBox line = dv.getLine(i);
            // Each line starts past the left edge and ends within the 360 px width.
            assertTrue(line.x > 0 && line.x + line.width <= 360);
            if (prev != null) {
                // The next line starts in the text where the previous one ends, and lies below it
                // without overlap: reading order.
                assertEquals(prev.start + prev.length, line.start);
                assertTrue(line.y >= prev.y + prev.height);
            }
            prev = line;
        }
        assertEquals("bath", dv.getTextRange(prev.start, prev.length, true));

        // Taps 5 px into the last line at half its height. The same event is sent again as
        // ACTION_UP.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, prev.x + 5, prev.y + prev.height / 2, 0);
        view.onTouchEvent(tap);
        tap.setAction(MotionEvent.ACTION_UP);
        view.onTouchEvent(tap);
        // The link's address holds only an index, with no dictionary id.
        assertEquals(List.of("?idx=4"), links);
    }

    @Test
    public void aWordWiderThanTheLineIsBrokenInside() {
        HtmlNode body = HtmlNode.create(0);
        // Thirty m's cannot fit in 100 px, so the word has to be broken.
        add(body, 2, "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm end");
        DocumentView dv = view(body, 100).getDocView();
        assertTrue(dv.getLineCount() > 2);
        for (int i = 0; i < dv.getLineCount(); i++)
            assertTrue(dv.getLine(i).width <= 100 && dv.getLine(i).length > 0);
        LineBox last = dv.getLine(dv.getLineCount() - 1);
        assertTrue(dv.getTextRange(last.start, last.length, false).endsWith("m end"));
    }

    @Test
    public void tableColumnsAreAsWideAsTheirWidestCell() {
        DocumentView dv = view(article(), 360).getDocView();
        // The column takes the width of "bbbbbb", its widest cell, so both cells in it start at
        // the same x.
        LineBox wide = lineOf(dv, "bbbbbb"), narrow = lineOf(dv, "a");
        assertEquals(narrow.x, wide.x);
        assertTrue(wide.width > narrow.width);
        // The second column starts at the first column's right edge in both rows.
        assertEquals(wide.x + wide.width, lineOf(dv, "x").x);
        assertEquals(wide.x + wide.width, lineOf(dv, "y").x);
    }

    @Test
    public void listItemsGetBulletsOrNumbers() {
        final List<String> drawn = new ArrayList<>();
        TextPainter painter = new TextPainter(RuntimeEnvironment.getApplication()) {
            @Override
            public void drawText(char[] text, int pos, int count, int x, int y) {
                drawn.add(new String(text, pos, count));
            }
        };
        HtmlNode body = HtmlNode.create(0);
        HtmlNode numbered = add(body, 8, null);
        Format style = new Format();
        style.presentFlags = 0x8000;
        style.listStyle = 1;
        numbered.setStyle(style);
        add(numbered, 9, "one");
        add(numbered, 9, "two");
        add(add(body, 8, null), 9, "dot");
        TextFormatter formatter = new TextFormatter(painter, new LayoutRect(0, 0, 300, 300), null, false);
        formatter.setContent(body);
        formatter.draw(new LayoutRect(0, 0, 300, 300));
        // The marker is drawn as text of its own before each item: "1. ", "2. " for the styled
        // list, and a bullet (U+2022) for the plain one.
        assertEquals(List.of("1. ", "one", "2. ", "two", "\u2022 ", "dot"), drawn);
    }

    @Test
    public void aRowSpanPastTheLastRowEndsThere() {
        HtmlNode body = HtmlNode.create(0);
        HtmlNode table = add(body, 4, null), cell = null;
        for (String[] row : new String[][] {{"a", "x"}, {"b", "y"}}) {
            HtmlNode tr = add(table, 5, null);
            cell = add(tr, 6, row[0]);
            add(tr, 6, row[1]);
        }
        // 2^32 does not fit in an int. "b", in the last row, must still span only to the table's
        // end, so columns and rows stay in place.
        cell.setAttribute(6, "4294967296"); // more rows than the table has: to its end
        DocumentView dv = view(body, 360).getDocView();
        assertEquals(lineOf(dv, "a").x, lineOf(dv, "b").x);
        assertEquals(lineOf(dv, "x").x, lineOf(dv, "y").x);
        // "y" still starts a row below "x".
        assertTrue(lineOf(dv, "y").y > lineOf(dv, "x").y);
    }

    @Test
    public void anImageTakesTheWidthOrHeightItsStyleGivesAndKeepsItsShape() {
        final List<float[]> drawn = new ArrayList<>();
        TextPainter painter = new TextPainter(RuntimeEnvironment.getApplication()) {
            @Override
            public void drawArticleItem(int x, int y, SpanInfo image, float zoom) {
                // Records the drawn size, zoom included.
                drawn.add(new float[] {image.getWidth() * zoom, image.getHeight() * zoom});
            }
        };
        HtmlNode body = HtmlNode.create(0);
        String[] names = {"square", "tall", "square", "wide"};
        for (int i = 0; i < names.length; i++) {
            HtmlNode img = add(add(body, 2, null), 13, null);
            img.setAttribute(4, names[i]);
            Format style = new Format();
            style.presentFlags = i < 2 ? 0x40000 : 0x80000; // the width given, then the height
            // Both sizes are 20, but only the one flagged above applies.
            style.imageWidth = style.imageHeight = 20;
            img.setStyle(style);
        }
        // Natural sizes: "wide" 60x30, "tall" 30x60, the squares 30x30.
        TextFormatter formatter = new TextFormatter(painter, new LayoutRect(0, 0, 300, 900), name -> new SpanInfo() {
            public int getWidth() { return name.equals("wide") ? 60 : 30; }
            public int getHeight() { return name.equals("tall") ? 60 : 30; }
        }, false);
        formatter.setContent(body);
        formatter.draw(new LayoutRect(0, 0, 300, 900));
        assertEquals(4, drawn.size());
        // The two images given a width are equally wide. The tall one keeps its 1:2 shape: at 20
        // wide it is drawn 40 high.
        assertEquals(drawn.get(0)[0], drawn.get(1)[0], 1);
        assertEquals(2 * drawn.get(1)[0], drawn.get(1)[1], 1);
        // The two given a height are equally high. The wide one is twice as wide as it is high.
        assertEquals(drawn.get(2)[1], drawn.get(3)[1], 1);
        assertEquals(2 * drawn.get(3)[1], drawn.get(3)[0], 1);
        // Each image sits alone in its paragraph, so line i is image i and has its width.
        for (int i = 0; i < 4; i++)
            assertEquals(drawn.get(i)[0], formatter.getLine(i).width, 1);
    }

    @Test
    public void aPositionInARunsFirstTextIsFoundThereBeforeTheImageAfterIt() {
        HtmlNode p = HtmlNode.create(2), text = p.addNewChild(1), img = p.addNewChild(13);
        text.setText("abc");
        TextPainter painter = new TextPainter(RuntimeEnvironment.getApplication());
        TextRuns runs = new TextRuns(text, img);
        runs.setSize(300, 0);
        runs.layout(new DocumentRenderer(painter, new TextFormatter(painter, new LayoutRect(0, 0, 300, 300), null, false), null));
        LongRef offset = new LongRef();
        // Position 1 falls inside "abc" and gives the text node with offset 1.
        assertSame(text, runs.getElementAt(1, offset));
        assertEquals(1, offset.value);
        // Position 3, just past "abc", belongs to the image.
        assertSame(img, runs.getElementAt(3, offset));
    }

    @Test
    public void aRightToLeftParagraphRunsFromTheRightEdgeInReadingOrder() {
        final List<String> texts = new ArrayList<>();
        final List<Integer> lefts = new ArrayList<>(), rights = new ArrayList<>();
        TextPainter painter = new TextPainter(RuntimeEnvironment.getApplication()) {
            @Override
            public void drawText(char[] text, int pos, int count, int x, int y) {
                texts.add(new String(text, pos, count));
                lefts.add(x);
                rights.add(x + measureText(text, pos, count));
            }
        };
        HtmlNode body = HtmlNode.create(0);
        Format rtl = new Format();
        rtl.presentFlags = 0x20000;
        rtl.direction = 1;
        add(body, 2, "abc \u05e9\u05dc\u05d5\u05dd").setStyle(rtl);
        TextFormatter formatter = new TextFormatter(painter, new LayoutRect(0, 0, 300, 300), null, false);
        formatter.setContent(body);
        formatter.draw(new LayoutRect(0, 0, 300, 300));
        // Drawn as two runs in reading order: "abc", then the space with the second word.
        assertEquals(List.of("abc", " \u05e9\u05dc\u05d5\u05dd"), texts);
        // The first run ends at the right edge, 300, within 1 px. The second run ends where the
        // first begins, to its left.
        assertEquals(300, (int) rights.get(0), 1);
        assertEquals(lefts.get(0), rights.get(1));
    }

    /**
     * Pointer ids count from 0, and every pointer is at y = 100. The event time is 0.
     */
    static MotionEvent pinch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchingOutEnlargesTheText() {
        ArticleView view = view(article(), 360);
        view.setZoomEnabled(true);
        int height = view.getDocView().getHeight();
        view.onTouchEvent(pinch(MotionEvent.ACTION_DOWN, 100));
        // The second pointer goes down. Its index, 1, sits in the action's pointer-index bits.
        view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The pointers move from 100 px apart to 200 px apart, doubling the distance.
        view.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 250));
        view.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
        view.onTouchEvent(pinch(MotionEvent.ACTION_UP, 50));
        // The doubled spread must enlarge the laid-out height by more than half.
        assertTrue(view.getDocView().getHeight() > height * 3 / 2);
        // The pinch must not count as a tap on a link.
        assertTrue(links.isEmpty());
    }

    static void press(ArticleView view, int keyCode) {
        view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void dpadMovesBetweenLinksAndOpensTheSelectedOne() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:sample?article&variants&txt=ba")).setClass(app.get(), MainActivity.class));
        RunningApp.idle();
        ArticleView view = app.get().findViewById(R.id.article);
        DocumentView dv = view.getDocView();
        press(view, KeyEvent.KEYCODE_DPAD_DOWN); // nothing selected yet: the first link on the screen
        assertEquals(0, dv.getCurrent());
        assertEquals("bank", dv.getTextRange(dv.getCurrent(), dv.getCount(), true));
        press(view, KeyEvent.KEYCODE_DPAD_RIGHT); // the second "bank" starts where the first one ends
        assertEquals(dv.getLine(1).start, dv.getCurrent());
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, dv.getCurrent());
        press(view, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(dv.getLine(1).start, dv.getCurrent());
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, dv.getCurrent());
        // CENTER opens the selected link, the first "bank".
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        RunningApp.idle();
        assertTrue(dv.getTextRange(0, 100, true).endsWith("die Bank (Geldinstitut)"));
    }
}
