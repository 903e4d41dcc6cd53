/*
 * Lays out styled text runs line by line and draws each line as alternating left-to-right and
 * right-to-left segments. layoutRange walks the lines of TextRuns and calls positionRun, which
 * applies indent, alignment and a reduced height. It then pairs findRunEnd and measureWidth, which
 * probe ahead on copies of the shared RunIterator, with drawRunsForward and drawRunsBackward,
 * which advance that iterator and pass each piece to the RunRenderer. The block style read once in
 * the constructor sets base direction, alignment and indent. Because drawing consumes the shared
 * iterator, lines are processed in order from the first.
 */
package com.fenlerel.text.layout;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.format.Format;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.LayoutBox;
import com.fenlerel.format.LayoutRect;
import com.fenlerel.format.DocumentRenderer;
import com.fenlerel.format.TextRuns;

public class LineLayout {
	/**
	 * Text pieces pass chars, offset and count; non-text pieces pass null text, zero count and a
	 * zero-width rect; advance is false only from drawRunsBackward.
	 */
	public interface RunRenderer {
		public void render(Format style, LayoutRect rect, int baseline, char[] text, int textStart, int count, boolean advance);
	};
	
	/**
	 * Shared cursor moved by layoutRange and the draw methods; findRunEnd and measureWidth only
	 * copy its position.
	 */
	RunIterator runIterator;
	TextRuns runs;
	DocumentRenderer measurer;
	RunRenderer renderer;
	Format style;
	boolean plainMode;
	
	public LineLayout(TextRuns runs, DocumentRenderer measurer, RunRenderer renderer, boolean plainMode) {
		this.runs = runs;
		this.measurer = measurer;
		this.renderer = renderer;
		this.plainMode = plainMode;
		
		runIterator = new RunIterator();
		boolean ok = runIterator.start(runs.getFirstNode(), runs.getLastNode());
		// start fails only when no node has content, which the check accepts just for empty text.
		DebugLog.check(ok || runs.getTextLength() == 0);
		
		style = new Format();
		LayoutBox.applyStyleTo(runs.getFirstNode(), style, 133125, measurer);
	}
	
	public RunIterator getRunIterator() {
		return runIterator;
	}
	
	public void layoutRange(int start, int count) {
		DebugLog.check(start < runs.getRunCount());
		count += start;
		DebugLog.check(count <= runs.getRunCount());
		
		int x = runs.getLeft();
		int y = runs.getTop();
		for (int i = 0; i < count; i++) {
			TextRuns.Line run = (TextRuns.Line) runs.runList.elementAt(i);
			
			if (i >= start)
				positionRun(x, y, run, i == 0);
			else
				runIterator.advance(run.length);
			
			y += run.height;
		}
	}
	
	/**
	 * Looks at text[start] up to index start + end, skipping neutrals, and is true at the first
	 * strong char whose direction differs from forward.
	 */
	public static boolean hasOppositeDirection(boolean forward, char[] text, int start, int end) {
		for (int i = start; i < start + end; i++) {
			if (isNeutral(text[i]))
				continue;
			
			if (isNonRtl(text[i]) != forward)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns how many of the next len characters form one segment in direction ltr, leaving
	 * runIterator in place. In a left-to-right block holding Latin "abc", a space and three Hebrew
	 * letters, findRunEnd(true, 7) returns 4, keeping the space, and findRunEnd(false, 3) then
	 * returns 3.
	 */
	int findRunEnd(boolean ltr, int len) {
		
		if (plainMode)
			return len;
		
		RunIterator runItr = new RunIterator();
		runItr.start(runIterator.getCurrentRun(), null);
		runItr.advance(runIterator.getOffset());
		
		// direction 0 marks a left-to-right base direction; positionRun asserts the only other
		// value is 1.
		boolean forward = style.direction == 0;
		int index = 0;
		int lastNonNeutral = 0;
		
		for (; index < len; index++) {
			HtmlNode run = runItr.getCurrentRun();
			DebugLog.check(run != null);
			
			// text run
			if (run.getType() == 1) {
				char c = run.getText()[runItr.getOffset()];
				
				if (!isNeutral(c)) {
					if (isNonRtl(c) != ltr) {
						// stop at the direction change; trailing neutrals stay only with the base direction
						if (ltr == forward)
							return index;
						return lastNonNeutral;
					}
					
					lastNonNeutral = index + 1;
				}
			}
			
			runItr.advance(1);
		}
		
		return index;
	}
	
	/**
	 * Sums the widths of the next len characters without moving runIterator; text is measured in
	 * its own font, and non-text nodes add their box width, or 0 without a box.
	 */
	int measureWidth(int len) {
		int extent = 0;
		RunIterator runItr = new RunIterator();
		runItr.start(runIterator.getCurrentRun(), null);
		runItr.advance(runIterator.getOffset());
		
		for (; len > 0;) {
			HtmlNode run = runItr.getCurrentRun();
			int offset = runItr.getOffset();
			int count = run.getContentLength() - offset;
			if (count > len)
				count = len;
			
			// text run
			if (run.getType() == 1) {
				Format format = new Format();
				run.applyStyles(format, 1048575);
				format.mergeFields(measurer.getState(), 69840);
				measurer.applyFont(format.fontFace, format.fontSize, format.fontStyle, format.smallCaps);
				
				extent += measurer.measureText(run.getText(), offset, count);
				
			} else {
				LayoutBox box = runs.getLayoutBox(run);
				if (box != null)
					extent += box.getWidth();
			}
			
			runItr.advance(count);
			len -= count;
		}
		
		return extent;
	}

	/**
	 * One LayoutRect is reused for each forward render call, so a renderer must not hold on to it after
	 * render returns.
	 */
	LayoutRect cachedRect = null;
	LayoutRect obtainRect(int x, int y, int w, int h) {
		if (cachedRect == null) {
			cachedRect = new LayoutRect(x, y, w, h);
		} else {
			cachedRect.setPosition(x, y);
			cachedRect.setSize(w, h);
		}
		return cachedRect;
	}
	
	Format cachedStyle = null;
	/**
	 * The Format given to render is likewise one reused object, reset on each call.
	 */
	Format obtainStyle() {
		if (cachedStyle == null)
			cachedStyle = new Format();
		
		cachedStyle.reset();
		return cachedStyle;
	}
	
	/**
	 * Pieces go left to right from x, each starting where the previous piece's width ends.
	 */
	void drawRunsForward(int len, int baseline, int x, int y, int height) {
		for (; len > 0;) {
			HtmlNode run = runIterator.getCurrentRun();
			int offset = runIterator.getOffset();
			int count = run.getContentLength() - offset;
			if (count > len)
				count = len;
			
			Format format = obtainStyle();
			run.applyStyles(format, 1048575);
			format.mergeFields(measurer.getState(), 1048575);
			
			int w = 0;
			// text run
			if (run.getType() == 1) {
				// baseline is shifted per run by computeAlignmentOffset, which walks the node's
				// ancestors.
				int runBaseline = baseline + computeAlignmentOffset(run, measurer);
				// The font is set after computeAlignmentOffset because that call leaves the
				// measurer on an ancestor's font.
				measurer.applyFont(format.fontFace, format.fontSize, format.fontStyle, format.smallCaps);
				w = measurer.measureText(run.getText(), offset, count);
				LayoutRect rect = obtainRect(x, y, w, height);
				renderer.render(format, rect, runBaseline, run.getText(), offset, count, true);
				
			} else if (run.getContentLength() > 0) {
				LayoutBox box = runs.getLayoutBox(run);
				w = box != null ? box.getWidth() : 0;
				LayoutRect rect = obtainRect(x, y, 0, height);
				renderer.render(format, rect, baseline, null, 0, 0, true);
			}
			
			x += w;
			runIterator.advance(count);
			len -= count;
		}
	}
	
	/**
	 * x is the segment's right edge; each width is subtracted before drawing, so the first logical
	 * character lands rightmost.
	 */
	void drawRunsBackward(int len, int baseline, int x, int y, int height) {
		for (; len > 0;) {
			HtmlNode run = runIterator.getCurrentRun();
			int offset = runIterator.getOffset();
			int count = run.getContentLength() - offset;
			if (count > len)
				count = len;
			
			Format format = obtainStyle();
			run.applyStyles(format, 1048575);
			format.mergeFields(measurer.getState(), 1048575);
			
			// text run
			if (run.getType() == 1) {
				int runBaseline = baseline + computeAlignmentOffset(run, measurer);
				measurer.applyFont(format.fontFace, format.fontSize, format.fontStyle, format.smallCaps);
				
				int w = measurer.measureText(run.getText(), offset, count);
				x -= w;
				// A new LayoutRect is made here rather than reusing obtainRect.
				LayoutRect rect = new LayoutRect(x, y, w, height);
				renderer.render(format, rect, runBaseline, run.getText(), offset, count, false);
				
			} else if (run.getContentLength() > 0) {
				LayoutBox box = runs.getLayoutBox(run);
				int w = box != null ? box.getWidth() : 0;
				x -= w;
				
				LayoutRect rect = new LayoutRect(x, y, 0, height);
				renderer.render(format, rect, baseline, null, 0, 0, false);
			}
			
			runIterator.advance(count);
			len -= count;
		}
	}
	
	/**
	 * Alignment example: available width 300 and line width 200; textAlign 2 adds 50, 1 adds 100,
	 * and other values add 100 only when direction is 1.
	 */
	void positionRun(int x, int y, TextRuns.Line run, boolean firstOfSegment) {
		
		int height = run.height;
		Format format = style;
		int width = run.width;
		if (firstOfSegment) {
			int indent = runs.getIndentWidth(format.textIndent);
			width -= indent;
			
			// A right-to-left line starts at x + width, so the narrowed width puts its indent on
			// the right without moving x.
			if (format.direction != 1)
				x += indent;
		}
		
		switch (format.textAlign) {
		case 0:
			break;
		case 1:
			x += runs.getAvailableWidth() - width;
			break;
		case 2:
			x += (runs.getAvailableWidth() - width) / 2;
			break;
		default:
			if (format.direction == 1)
				x += runs.getAvailableWidth() - width;
			break;
		}
		
		// Height is reduced to two thirds or one half depending on lineHeight; without flag 0x800 two
		// thirds is used.
		if ((format.presentFlags & 0x800) != 0) {
			switch (format.lineHeight) {
			case 1:
				height = (height << 1) / 3;
				break;
			case 2:
				height >>= 1;
				break;
			}
			
		} else {
			DebugLog.check(false);
			height = (height * 2) / 3;
		}
		
		int remaining = run.length;
		if (style.direction == 0) {
			for (; remaining > 0;) {
				int forwardLen = findRunEnd(true, remaining);
				// Measured before drawing moves the iterator; it is skipped when this piece ends
				// the line, because x is then unused.
				int forwardWidth = forwardLen < remaining ? measureWidth(forwardLen) : 0;
				drawRunsForward(forwardLen, run.baseline, x, y, height);
				
				int rest = remaining - forwardLen;
				// measureWidth(backwardLen) runs after the forward draw, so it measures the piece
				// that now starts at the iterator.
				int backwardLen = findRunEnd(false, rest);
				// backward runs are drawn from their right edge
				x = x + forwardWidth + measureWidth(backwardLen);
				drawRunsBackward(backwardLen, run.baseline, x, y, height);
				remaining = rest - backwardLen;
			}
			
		} else {
			DebugLog.check(style.direction == 1);
			
			// backward runs are drawn from their right edge, so the line starts at its right end
			x += width;
			for (; remaining > 0;) {
				int backwardLen = findRunEnd(false, remaining);
				int backwardWidth = backwardLen < remaining ? measureWidth(backwardLen) : 0;
				drawRunsBackward(backwardLen, run.baseline, x, y, height);
				
				int rest = remaining - backwardLen;
				int forwardLen = findRunEnd(true, rest);
				x = x - backwardWidth - measureWidth(forwardLen);
				drawRunsForward(forwardLen, run.baseline, x, y, height);
				remaining = rest - forwardLen;
			}
		}
	}
	
	/**
	 * Sums vertical shifts up the node's parent chain: half the line height minus the descent for value 1,
	 * the negative of that for 2. E.g. line height 12, descent 3 gives (12-3+1)/2 = 5.
	 */
	public static int computeAlignmentOffset(HtmlNode run, DocumentRenderer measurer) {
		int offset = 0;
		
		for (; run != null; run = run.getParent()) {
			Format format = run.getStyle();
			if (format != null && (format.presentFlags & 0x20) != 0) {
				Format fontFormat = new Format();
				switch (format.verticalAlign) {
				case 0:
					break;
				case 1:
					fontFormat.reset();
					run.applyStyles(fontFormat, 69840);
					measurer.applyFont(fontFormat.fontFace, fontFormat.fontSize, fontFormat.fontStyle, fontFormat.smallCaps);
					
					int top = measurer.getLineHeight();
					int bottom = measurer.getDescent();
					offset += (top - bottom + 1) / 2;
					break;
				case 2:
					fontFormat.reset();
					run.applyStyles(fontFormat, 69840);
					measurer.applyFont(fontFormat.fontFace, fontFormat.fontSize, fontFormat.fontStyle, fontFormat.smallCaps);
					
					int lineHeight = measurer.getLineHeight();
					int descent = measurer.getDescent();
					offset -= (lineHeight - descent + 1) / 2;
					break;
				default:
					DebugLog.check(false);
					break;
				}
			}
		}
		
		return offset;
	}
	
	static boolean isNeutral(char c) {
		// Chars below 'A' plus '[' and ']' are neutral; any other char, such as '_' or '{', counts
		// as strong.
		return c < 'A' || c == '[' || c == ']';
	}
	
	public static boolean isNonRtl(char c) {
		// False only inside the Unicode Hebrew, Arabic, Syriac, Thaana and NKo blocks; everything
		// else, neutrals included, is true.
		return (c >= '\u0600' && c <= '\u06FF') || (c >= '\u0590' && c <= '\u05FF') || (c >= '\u07C0' && c <= '\u07FF') || (c >= '\u0700' && c <= '\u074F') || (c >= '\u0780' && c <= '\u07BF') ? false : true;
	}
}
