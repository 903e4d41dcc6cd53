package com.fenlerel.format;

import com.fenlerel.LongRef;
import com.fenlerel.msdict.viewer.ThemeActivity;
import com.fenlerel.text.layout.LineLayout;

import java.util.Vector;

/**
 * A block of inline content: the sibling nodes first..last (text, spans, links, br, img) with their
 * subtrees. layout breaks it into lines at spaces (inside a word only when the word alone is wider
 * than the line); drawing goes through LineLayout, which hands each stretch back to render.
 */
public class TextRuns extends LayoutBox implements LineLayout.RunRenderer
{
	/** A line of this block; top and offset are relative to the block, y and start absolute. */
	public static class Line extends LineBox { int top, offset; }
	
	public Vector runList = new Vector();
	
	public TextRuns(HtmlNode aFirst, HtmlNode aLast)
	{
		super(aFirst);
		lastNode = aLast;
		// Only type-13 nodes get a child box (an ImageBox); all other nodes are laid out by this
		// block.
		for (HtmlNode aNode = aFirst; aNode != null; aNode = nextNode(aNode, aLast))
			if (aNode.getType() == 13) appendChild(ImageBox.create(aNode));
	}
	
	/**
	 * Pre-order successor of aNode that stays within the range ending with aLast (and its subtree);
	 * null past it. A null aLast walks on to the end of the tree.
	 */
	public static HtmlNode nextNode(HtmlNode aNode, HtmlNode aLast)
	{
		if (aNode.getFirstChild() != null) return aNode.getFirstChild();
		// Children come first, so aLast's subtree is still walked. The climb stops at aLast, so
		// nodes after it are never reached.
		for (; aNode != null && aNode != aLast; aNode = aNode.getParent())
			if (aNode.getNextSibling() != null) return aNode.getNextSibling();
		return null;
	}
	
	public HtmlNode getFirstNode()   { return element;          }
	public HtmlNode getLastNode()    { return lastNode;         }
	public int getTextLength()       { return contentLength;    }
	public int getRunCount()         { return runList.size();   }
	public int getLeft()             { return getContentLeft(); }
	public int getTop()              { return getContentTop();  }
	public int getAvailableWidth()   { return getContentWidth(); }
	public int getIndentWidth(int anIndent) { return toPixels(anIndent); }
	
	public LayoutBox getLayoutBox(HtmlNode aNode)
	{
		for (LayoutBox aBox = firstChild; aBox != null; aBox = aBox.nextSibling)
			if (aBox.getElement() == aNode) return aBox;
		return null;
	}
	
	/** Sets the font of a text node, as LineLayout does before measuring it. */
	static void applyFont(HtmlNode aNode, DocumentRenderer aRender)
	{
		Format aFmt = new Format();
		applyStyleTo(aNode, aFmt, 69840, aRender);
		aRender.applyFont(aFmt.fontFace, aFmt.fontSize, aFmt.fontStyle, aFmt.smallCaps);
	}
	
	/** End of the piece starting at i: the word and the spaces after it. */
	static int pieceEnd(char[] aText, int i)
	{
		while (i < aText.length && aText[i] != ' ') i++;
		while (i < aText.length && aText[i] == ' ') i++;
		// Example: in "ab  cd" from 0 this returns 4. Starting on a space, it returns the end of
		// that run of spaces.
		return i;
	}
	
	/**
	 * End of the stretch with trailing spaces dropped, or aStart if it is all spaces. Example: "ab
	 * " gives 2.
	 */
	static int inkEnd(char[] aText, int aStart, int anEnd)
	{
		while (anEnd > aStart && aText[anEnd - 1] == ' ') anEnd--;
		return anEnd;
	}
	
	@Override
	public void measureWidths(DocumentRenderer aRender, LongRef aMinWidth, LongRef aMaxWidth)
	{
		loadStyle(aRender);
		long aMin = 0, aMax = 0, aLine = 0;
		LongRef aImgMin = new LongRef(), aImgMax = new LongRef();
		for (HtmlNode aNode = element; aNode != null; aNode = nextNode(aNode, lastNode))
		{
			int aType = aNode.getType();
			if (aType == 1 && aNode.getText() != null)
			{
				applyFont(aNode, aRender);
				char[] aText = aNode.getText();
				for (int i = 0, j; i < aText.length; i = j)
				{
					j = pieceEnd(aText, i);
					// Minimum: the widest piece without its trailing spaces, because a line may
					// break after them.
					aMin = Math.max(aMin, aRender.measureText(aText, i, inkEnd(aText, i, j) - i));
					// Maximum: the line width with spaces included and breaks only at br nodes.
					aLine += aRender.measureText(aText, i, j - i);
				}
			}
			else if (aType == 10 || aType == 11)
				aLine = 0;
			else if (aType == 13)
			{
				getLayoutBox(aNode).measureWidths(aRender, aImgMin, aImgMax);
				// An image cannot be split, so its full width counts toward both bounds.
				aMin = Math.max(aMin, aImgMax.value);
				aLine += aImgMax.value;
			}
			aMax = Math.max(aMax, aLine);
		}
		long anExtra = getExtraWidth(aRender);
		aMinWidth.value = aMin + anExtra;
		aMaxWidth.value = aMax + anExtra;
	}
	
	/**
	 * Breaks the content into runList lines. A line ends at the last space that fits, at a br, or,
	 * for a word wider than the whole line, after as many of its characters as fit (at least one).
	 */
	@Override
	public boolean layout(DocumentRenderer aRender)
	{
		loadStyle(aRender);
		Format aStyle = new Format();
		applyStyle(aStyle, 133125, aRender);
		avail = getContentWidth();
		// Kept only when the style sets it. 0 keeps the natural height; endLine scales 1 and 2.
		lineHeight = (aStyle.presentFlags & 0x800) != 0 ? aStyle.lineHeight : 0;
		runList.removeAllElements();
		contentLength = 0; lineTop = 0; widest = 0;
		startLine(toPixels(aStyle.textIndent), aRender);
		
		// Images are laid out first so their sizes are known while lines are broken.
		for (LayoutBox aBox = firstChild; aBox != null; aBox = aBox.nextSibling)
		{
			aBox.setOrigin(getContentLeft(), getContentTop());
			aBox.setSize(avail, 0);
			aBox.layout(aRender);
		}
		
		for (HtmlNode aNode = element; aNode != null; aNode = nextNode(aNode, lastNode))
		{
			int aType = aNode.getType();
			if (aType == 1 && aNode.getText() != null)
			{
				applyFont(aNode, aRender);
				fitHeight(aRender.getLineHeight(), aRender.getLineHeight() - aRender.getDescent());
				char[] aText = aNode.getText();
				for (int i = 0; i < aText.length;)
				{
					int j = pieceEnd(aText, i);
					int anInk = aRender.measureText(aText, i, inkEnd(aText, i, j) - i);
					// Needs a recorded break point. The carried pieces stay in lnW, so the test
					// below runs against the new line.
					if (lnW + anInk > avail && lnLen > 0 && brkLen > 0)
					{
						// the line ends at its last space; what follows that space moves down
						endLine(brkLen, brkInk, brkW, aRender);
						fitHeight(aRender.getLineHeight(), aRender.getLineHeight() - aRender.getDescent());
					}
					if (lnW + anInk > avail && brkLen == 0)
					{
						// If not even one more character fits, the line is closed as it is and the
						// piece is retried without advancing i.
						if (lnLen > 0 && lnW + aRender.measureText(aText, i, 1) > avail)
						{
							endLine(lnLen, lnInk, lnW, aRender);
							continue;
						}
						// a word wider than the line: as many characters as fit, at least one
						int k = 1;
						while (i + k < j && lnW + aRender.measureText(aText, i, k + 1) <= avail) k++;
						// k is at least 1, so i always advances. Width and ink agree because a
						// split word has no trailing space.
						lnInk = lnW += aRender.measureText(aText, i, k);
						lnLen += k; contentLength += k; i += k;
						endLine(lnLen, lnInk, lnW, aRender);
						fitHeight(aRender.getLineHeight(), aRender.getLineHeight() - aRender.getDescent());
						continue;
					}
					lnInk = lnW + anInk;
					lnW += aRender.measureText(aText, i, j - i);
					lnLen += j - i; contentLength += j - i;
					// Only a piece ending in a space marks a place where the line may end.
					if (aText[j - 1] == ' ') { brkLen = lnLen; brkW = lnW; brkInk = lnInk; }
					i = j;
				}
			}
			else if (aType == 10 || aType == 11)
			{
				// A break counts as one character and stays on the line it ends.
				lnLen++; contentLength++;
				endLine(lnLen, lnInk, lnW, aRender);
			}
			else if (aType == 13)
			{
				LayoutBox aBox = getLayoutBox(aNode);
				// An image wraps only when the line already holds something; on its own it stays
				// even if wider.
				if (lnLen > 0 && lnW + aBox.getWidth() > avail) endLine(lnLen, lnInk, lnW, aRender);
				// Provisional; render moves the box so its bottom sits on the baseline.
				aBox.setOrigin(getContentLeft() + lnW, getContentTop() + lineTop);
				fitHeight(aBox.getHeight(), aBox.getHeight());
				lnInk = lnW += aBox.getWidth();
				lnLen++; contentLength++;
				brkLen = lnLen; brkW = brkInk = lnW;
			}
		}
		// A block ending on a br gets no extra empty line; an empty block has height 0.
		if (lnLen > 0) endLine(lnLen, lnInk, lnW, aRender);
		
		// widest exceeds avail only when one character or an image is wider than the line.
		setWidth(Math.max(avail, widest));
		setHeight(lineTop);
		return true;
	}
	
	void startLine(int anIndent, DocumentRenderer aRender)
	{
		lnW = lnInk = anIndent;
		lnLen = brkLen = 0;
		lnHeight = aRender.getLineHeight(); lnBase = lnHeight - aRender.getDescent();
	}
	
	void fitHeight(int aHeight, int aBaseline)
	{
		// Ascent and descent grow separately. Example: a 20-high line with baseline 16, plus a
		// 30-high image, gives baseline 30 and height 34.
		int aBelow = Math.max(lnHeight - lnBase, aHeight - aBaseline);
		lnBase = Math.max(lnBase, aBaseline);
		lnHeight = lnBase + aBelow;
	}
	
	/**
	 * Closes a line with the first aLength characters of the current one (aWidth wide without
	 * trailing spaces, aConsumed with them); the rest starts the next line. Line-height 1 and 2 give
	 * 3/2 and 2 times the height.
	 */
	void endLine(int aLength, int aWidth, int aConsumed, DocumentRenderer aRender)
	{
		// The part after aLength stays open, minus aConsumed. It holds no space, so no break point
		// carries over.
		int aRest = lnLen - aLength, aRestW = lnW - aConsumed, aRestInk = lnInk - aConsumed;
		Line aLine = new Line();
		aLine.offset = contentLength - lnLen;
		aLine.length = aLength;
		aLine.width = aWidth;
		aLine.baseline = lnBase;
		// Integer maths: a 15-high line with line-height 1 becomes 22.
		aLine.height = lineHeight == 1 ? lnHeight * 3 / 2 : lineHeight == 2 ? lnHeight * 2 : lnHeight;
		aLine.top = lineTop;
		lineTop += aLine.height;
		widest = Math.max(widest, aWidth);
		runList.addElement(aLine);
		startLine(0, aRender);
		lnLen = aRest; lnW = aRestW; lnInk = aRest > 0 ? aRestInk : 0;
	}
	
	/** Draws the lines that cross the clip. */
	@Override
	void drawDecoration(LayoutRect aClip, DocumentRenderer aRender)
	{
		int aFirst = -1, aCount = 0, y = getContentTop();
		for (int i = 0; i < runList.size(); i++)
		{
			Line aLine = (Line)runList.elementAt(i);
			if (y < aClip.bottom && y + aLine.height > aClip.top)
			{
				if (aFirst < 0) aFirst = i;
				// The range runs from the first line crossing the clip to the last one.
				aCount = i - aFirst + 1;
			}
			y += aLine.height;
		}
		if (aFirst < 0 || contentLength == 0) return;
		
		drawRender = aRender;
		// render reads the current run through drawer, so drawer is set only while layoutRange
		// runs.
		drawer = new LineLayout(this, aRender, this, false);
		drawer.layoutRange(aFirst, aCount);
		drawer = null;
	}
	
	/**
	 * Paints one stretch: background, selection, text at the line's baseline (aBaseline), and the
	 * underline; an image only takes its place. Drawn text is recorded in spans for hit tests.
	 */
	@Override
	public void render(Format aFmt, LayoutRect aRect, int aBaseline, char[] aText, int aStart, int aCount, boolean anAdvance)
	{
		DocumentRenderer aRender = drawRender;
		HtmlNode aNode = drawer.getRunIterator().getCurrentRun();
		if (aText == null)
		{
			LayoutBox aBox = getLayoutBox(aNode);
			if (aBox != null) aBox.setOrigin(aRect.left, aRect.top + aBaseline - aBox.getHeight());
			return;
		}
		boolean aDark = aRender.isDark();
		if ((aFmt.presentFlags & 0x400) != 0)
		{
			aRender.setFillColor(ThemeActivity.adjustColorForTheme(aDark, aFmt.backgroundColor));
			aRender.fillRect(aRect.left, aRect.top, aRect.right, aRect.bottom);
		}
		int aPos = textStart + drawer.getRunIterator().getTotalAdvanced();
		// The selection clipped to this stretch. Example: a stretch at 100 of length 10 and a
		// selection 104 to 120 give 104 to 110, starting 4 characters in.
		int aSelFrom = Math.max(aPos, aRender.getSelectionStart()), aSelTo = Math.min(aPos + aCount, aRender.getSelectionEnd());
		if (aSelFrom < aSelTo)
		{
			int aX = aRect.left + aRender.measureText(aText, aStart, aSelFrom - aPos);
			aRender.setFillColor(aRender.pickColor(aFmt.textColor, aFmt.backgroundColor));
			aRender.fillRect(aX, aRect.top, aX + aRender.measureText(aText, aStart + aSelFrom - aPos, aSelTo - aSelFrom), aRect.bottom);
		}
		long aColor = ThemeActivity.adjustColorForTheme(aDark, aFmt.textColor);
		aRender.setTextColor(aColor);
		aRender.drawText(aText, aStart, aCount, aRect.left, aRect.top + aBaseline);
		if ((aFmt.presentFlags & 0x2000) != 0 && aFmt.textDecoration != 0)
		{
			aRender.setStrokeColor(aColor);
			aRender.drawLine(aRect.left, aRect.top + aBaseline + 1, aRect.right, aRect.top + aBaseline + 1);
		}
		if (spans != null)
		{
			LineBox aSpan = new LineBox();
			aSpan.x = aRect.left; aSpan.y = aRect.top;
			aSpan.width = aRect.getWidth(); aSpan.height = aRect.getHeight();
			aSpan.start = aPos; aSpan.length = aCount;
			spans.addElement(aSpan);
		}
	}
	
	HtmlNode lastNode;
	int textStart;      // content offset of the first node in the document, set by TextFormatter
	Vector spans;       // where drawn stretches are recorded, or null
	
	LineLayout drawer;
	DocumentRenderer drawRender;
	int avail, lineHeight, lineTop, widest;
	/**
	 * The open line: characters, width with trailing spaces, width without them (ink), height and
	 * baseline.
	 */
	int lnLen, lnW, lnInk, lnHeight, lnBase;
	/**
	 * The last place the open line may break; brkLen 0 means none.
	 */
	int brkLen, brkW, brkInk;
}
