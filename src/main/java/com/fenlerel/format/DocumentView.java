package com.fenlerel.format;

import com.fenlerel.LongRef;

import java.util.Vector;

/**
 * A TextFormatter with a selection (start and length; as the Viewport's selection they make
 * the renderer highlight it), the article's links, and caret moves from link to link for the D-pad
 * in the directions KeyNavigationHandler uses them: moveForward to the next link, moveBackward to
 * the previous one, moveUp to the nearest link on a line above, moveDown on a line below.
 */
public class DocumentView extends TextFormatter
{
	/** A stretch of the document: a link (its address in link) or a text node (getTextAt). */
	public static class Match
	{
		/**
		 * position and length are content offsets into the indexed text. For a link they cover the
		 * element's whole subtree.
		 */
		public int position, length;
		public String link;
		String text;
		int caret;
		
		Match(int aPosition, int aLength, String aLink)
			{ position = aPosition; length = aLength; link = aLink; }
		
		/** The word around the caret; aMask 1 takes letters as word characters, 2 digits. */
		public String getWord(int aMask)
		{
			// Only a Match from getTextAt has text and caret set; caret is an offset within text.
			int aStart = caret, anEnd = caret;
			while (aStart > 0 && isWordChar(text.charAt(aStart - 1), aMask)) aStart--;
			while (anEnd < text.length() && isWordChar(text.charAt(anEnd), aMask)) anEnd++;
			return text.substring(aStart, anEnd);
		}
	}
	
	/**
	 * aMask 3 takes both letters and digits; aMask 0 takes neither, so getWord returns an empty
	 * string.
	 */
	static boolean isWordChar(char c, int aMask)
	{
		return ((aMask & 1) != 0 && Character.isLetter(c)) || ((aMask & 2) != 0 && Character.isDigit(c));
	}
	
	public DocumentView(TextRenderer aCanvas, LayoutRect aPlot, ResourceResolver aResolver, boolean aDark)
	{
		super(aCanvas, aPlot, aResolver, aDark);
	}
	
	@Override
	public void setContent(HtmlNode aRoot)
	{
		// Links and selection are reset before super.setContent, because indexing there calls
		// onIndexed and refills links.
		links.removeAllElements();
		current = count = caret = 0;
		super.setContent(aRoot);
	}
	
	@Override
	void onIndexed(HtmlNode aNode, int aPos, int aLength)
	{
		// Only type 7 nodes that have attribute 1 become links. onIndexed runs after the subtree,
		// so aLength covers nested content.
		if (aNode.getType() == 7 && aNode.getAttribute(1) != null)
			links.addElement(new Match(aPos, aLength, aNode.getAttribute(1)));
	}
	
	public int getCurrent()     { return current; }
	public int getCount()       { return count;   }
	public int getCurrentItem() { return caret;   }
	/**
	 * The renderer reads the selection through these Viewport overrides, so current/count is what
	 * gets highlighted.
	 */
	@Override public int getSelectionStart()  { return current; }
	@Override public int getSelectionLength() { return count;   }
	
	/** First content offset shown in the plot. */
	int getFirstShown()
	{
		// This is the first line whose bottom is below scrollY. With no lines, or all lines above
		// it, the text length is returned.
		for (int i = 0; i < lines.size(); i++)
			if (getLine(i).y + getLine(i).height > scrollY) return getLine(i).start;
		return text.length();
	}
	
	/**
	 * Where UP starts with nothing selected: just after the last line shown in the plot, so the
	 * previous link (moveBackward) is the last one shown.
	 */
	public int getFirstIndex()
	{
		// With no lines this stays 0.
		int aLast = 0;
		for (int i = 0; i < lines.size(); i++)
			if (getLine(i).y < scrollY + plot.getHeight()) aLast = getLine(i).start + getLine(i).length;
		return aLast;
	}
	
	/**
	 * Where DOWN starts with nothing selected: the first content offset shown, so the next link
	 * (moveForward) is the first one shown.
	 */
	public int getLastIndex()
	{
		return getFirstShown();
	}
	
	/**
	 * Without anExtend the caret goes to aPos and the selection empties; with it, the selection runs
	 * from the caret to aPos.
	 */
	public void moveTo(int aPos, boolean anExtend)
	{
		aPos = Math.max(0, Math.min(aPos, text.length()));
		// With anExtend the caret stays as the anchor. Example: caret 10, aPos 4 gives current 4,
		// count 6.
		if (!anExtend) caret = aPos;
		current = Math.min(caret, aPos);
		count = Math.abs(aPos - caret);
	}
	
	/**
	 * To the next link after the caret, aCount times; false when there is none. With nothing
	 * selected, a link that starts at the caret is the first of them.
	 */
	public boolean moveForward(int aCount, boolean anExtend)
	{
		int aPos = caret;
		// A covering link that starts before the caret does not use up a step. With aCount 0 or
		// less, moveTo(caret) runs and true is returned.
		Match aFirst = count == 0 ? findLink(aPos) : null;
		if (aFirst != null && aFirst.position == aPos) aCount--;
		for (; aCount > 0; aCount--)
		{
			Match aLink = findLinkAfter(aPos);
			if (aLink == null) return false;
			aPos = aLink.position;
		}
		moveTo(aPos, anExtend);
		return true;
	}
	
	/** To the previous link before the caret, aCount times; false when there is none. */
	public boolean moveBackward(int aCount, boolean anExtend)
	{
		int aPos = caret;
		for (; aCount > 0; aCount--)
		{
			Match aBest = null;
			for (int i = 0; i < links.size(); i++)
			{
				Match aLink = (Match)links.elementAt(i);
				// Strictly before aPos, so a link starting at the caret is skipped.
				if (aLink.position < aPos && (aBest == null || aLink.position > aBest.position)) aBest = aLink;
			}
			if (aBest == null) return false;
			aPos = aBest.position;
		}
		moveTo(aPos, anExtend);
		return true;
	}
	
	/** Index of the line holding aPos (the last line for a position past the text). */
	int lineOf(int aPos)
	{
		// Returns 0 when there are no lines.
		int i = 0;
		while (i < lines.size() - 1 && getLine(i + 1).start <= aPos) i++;
		return i;
	}
	
	/** To the nearest link aCount or more lines up; false when there is none. */
	public boolean moveUp(int aCount, boolean anExtend)
	{
		// If the target line is below 0, no link qualifies and false is returned.
		return moveToLine(lineOf(caret) - aCount, -1, anExtend);
	}
	
	/** To the nearest link aCount or more lines down; false when there is none. */
	public boolean moveDown(int aCount, boolean anExtend)
	{
		return moveToLine(lineOf(caret) + aCount, 1, anExtend);
	}
	
	/** To the link nearest to line aLine on it or beyond it in direction aDir. */
	boolean moveToLine(int aLine, int aDir, boolean anExtend)
	{
		Match aBest = null;
		for (int i = 0; i < links.size(); i++)
		{
			Match aLink = (Match)links.elementAt(i);
			// A link must be on aLine or past it in direction aDir. Among those, the one with the
			// lowest position wins going down, the highest going up.
			if ((lineOf(aLink.position) - aLine) * aDir >= 0
				&& (aBest == null || (aLink.position - aBest.position) * aDir < 0)) aBest = aLink;
		}
		if (aBest == null) return false;
		moveTo(aBest.position, anExtend);
		return true;
	}
	
	/** The innermost link covering aPos, or null. */
	public Match findLink(int aPos)
	{
		Match aBest = null;
		for (int i = 0; i < links.size(); i++)
		{
			Match aLink = (Match)links.elementAt(i);
			// The shortest covering link wins. Links are added children first, so on equal length
			// an inner link added earlier is kept.
			if (aLink.position <= aPos && aPos < aLink.position + aLink.length
				&& (aBest == null || aLink.length < aBest.length)) aBest = aLink;
		}
		return aBest;
	}
	
	/** The first link starting after aPos, or null. */
	public Match findLinkAfter(int aPos)
	{
		Match aBest = null;
		for (int i = 0; i < links.size(); i++)
		{
			Match aLink = (Match)links.elementAt(i);
			// Strictly after aPos; on equal positions the link added first is kept.
			if (aLink.position > aPos && (aBest == null || aLink.position < aBest.position)) aBest = aLink;
		}
		return aBest;
	}
	
	/**
	 * This walks nodes in findNextElement order, adding each node's own content length. A node
	 * with zero length is never returned.
	 */
	HtmlNode nodeAt(int aPos, LongRef anOffset)
	{
		int aStart = 0;
		for (HtmlNode aNode = content; aNode != null; aNode = LayoutBox.findNextElement(aNode, content))
		{
			if (aPos < aStart + aNode.getContentLength())
			{
				anOffset.value = aPos - aStart;
				return aNode;
			}
			aStart += aNode.getContentLength();
		}
		return null;
	}
	
	/** Attribute anAttr of the node at aPos or of its nearest ancestor that has it. */
	public String findAttribute(int aPos, int anAttr)
	{
		HtmlNode aNode = nodeAt(aPos, new LongRef());
		return aNode == null ? null : aNode.findAttribute(anAttr);
	}
	
	public String getTextRange(int aPos, int aCount, boolean aTrim)
	{
		aPos = Math.max(0, Math.min(aPos, text.length()));
		String aText = text.substring(aPos, Math.min(aPos + aCount, text.length()));
		return aTrim ? aText.trim() : aText;
	}
	
	/** The text node at aPos, with anOffset set to aPos's offset in it; null past the text. */
	public Match getTextAt(int aPos, LongRef anOffset)
	{
		HtmlNode aNode = nodeAt(aPos, anOffset);
		if (aNode == null) return null;
		// aPos minus the offset is where the node starts.
		Match aMatch = new Match(aPos - (int)anOffset.value, aNode.getContentLength(), null);
		aMatch.text = text.substring(aMatch.position, aMatch.position + aMatch.length);
		aMatch.caret = (int)anOffset.value;
		return aMatch;
	}
	
	/** The content offset drawn at document point (x, y) in the last draw, or -1. */
	public int offsetAt(int x, int y)
	{
		for (int i = 0; i < spans.size(); i++)
		{
			LineBox aSpan = (LineBox)spans.elementAt(i);
			if (x >= aSpan.x && x < aSpan.x + aSpan.width && y >= aSpan.y && y < aSpan.y + aSpan.height)
				return aSpan.start + (x - aSpan.x) * aSpan.length / aSpan.width;
		}
		return -1;
	}
	
	/** Scrolls the least that brings the line holding aPos into the plot. */
	public void showPosition(int aPos)
	{
		if (lines.isEmpty()) return;
		LineBox aLine = getLine(lineOf(aPos));
		// This scrolls up to the line's top or down to its bottom, whichever side it overflows.
		if (aLine.y < scrollY) scrollBy(aLine.y - scrollY);
		else if (aLine.y + aLine.height > scrollY + plot.getHeight())
			scrollBy(aLine.y + aLine.height - scrollY - plot.getHeight());
	}
	
	/** Scrolls by aCount lines of the height of the top line shown; false at that end. */
	public boolean scrollLines(int aCount)
	{
		if (lines.isEmpty()) return false;
		// scrollBy clamps, so false means it is already at that end.
		int i = lineOf(getFirstShown());
		return scrollBy(aCount * getLine(i).height);
	}
	
	/**
	 * current/count are the selection's start and length; caret is the anchor for extended moves.
	 */
	int current, count, caret;
	Vector links = new Vector();
}
