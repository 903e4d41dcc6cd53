package com.fenlerel.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns an article's node tree into boxes (LayoutBox for blocks, TableLayout for table,
 * ListItemBox for li, TextRuns for each stretch of inline content, ImageBox inside it for img),
 * lays them out to a width and draws them through a TextRenderer. It is also the Viewport of its
 * DocumentRenderer: the default style, the scroll position and the plot origin; it has no selection.
 */
public class TextFormatter implements Viewport
{
	public TextFormatter(TextRenderer aCanvas, LayoutRect aPlot, ResourceResolver aResolver, boolean aDark)
	{
		plot = aPlot;
		layoutWidth = aPlot.getWidth();
		// The renderer reads scroll, origin and selection from this object, so DocumentView's
		// overrides reach it.
		renderer = new DocumentRenderer(aCanvas, this, aResolver);
		renderer.setDark(aDark);
	}
	
	public void setResolver(ResourceResolver aResolver)
	{
		renderer.setResolver(aResolver);
		layout();
	}
	
	public void setWidth(int aWidth)
	{
		// An unchanged width skips the relayout.
		if (aWidth == layoutWidth) return;
		layoutWidth = aWidth;
		layout();
	}
	
	public void setPlot(LayoutRect aPlot)
	{
		plot = aPlot;
		setWidth(aPlot.getWidth());
	}
	
	/** Builds the boxes for aRoot, lays them out and indexes the text by content offset. */
	public void setContent(HtmlNode aRoot)
	{
		// Old boxes are cleared before the tree is replaced.
		if (root != null) root.clear();
		content = aRoot;
		offsets.clear();
		text = new StringBuffer();
		root = null;
		scrollX = scrollY = 0;
		if (aRoot == null) return;
		// Indexing must come before layout, which looks up each TextRuns' first node in offsets.
		index(aRoot);
		root = build(aRoot);
		layout();
	}
	
	public HtmlNode getContent() { return content; }
	
	int index(HtmlNode aNode)
	{
		int aPos = text.length(), aLen = aNode.getContentLength();
		offsets.put(aNode, Integer.valueOf(aPos));
		if (aNode.getType() == 1) text.append(aNode.getText(), 0, aLen);
		else if (aLen > 0) text.append(aNode.getType() == 13 ? '\uFFFC' : '\n');
		for (HtmlNode aChild = aNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
			aLen += index(aChild);
		// Post-order: each child reaches onIndexed before its parent.
		onIndexed(aNode, aPos, aLen);
		return aLen;
	}
	
	/** Called for each node after its subtree is indexed. */
	void onIndexed(HtmlNode aNode, int aPos, int aLength) { }
	
	static boolean isInline(HtmlNode aNode)
	{
		int aType = aNode.getType();
		// Types 10, 11 and 13 count as inline even when block-like.
		return !aNode.isBlockLike() || aType == 10 || aType == 11 || aType == 13;
	}
	
	LayoutBox build(HtmlNode aNode)
	{
		LayoutBox aBox = aNode.getType() == 4 ? TableLayout.create(aNode)
			: aNode.getType() == 9 ? ListItemBox.create(aNode) : LayoutBox.create(aNode);
		addChildren(aBox, aNode);
		return aBox;
	}
	
	/** Table rows add their cells straight to the table; text between rows or cells is dropped. */
	void addChildren(LayoutBox aBox, HtmlNode aNode)
	{
		// In types 4 and 5, inline children are dropped. Type 5 children are added straight to the
		// enclosing box.
		boolean aGrid = aNode.getType() == 4 || aNode.getType() == 5;
		HtmlNode aFirst = null, aLast = null;
		for (HtmlNode aChild = aNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
		{
			if (isInline(aChild))
			{
				if (aGrid) continue;
				if (aFirst == null) aFirst = aChild;
				aLast = aChild;
				continue;
			}
			// Consecutive inline siblings form one TextRuns from first to last; a block child
			// closes it.
			if (aFirst != null) aBox.appendChild(new TextRuns(aFirst, aLast));
			aFirst = null;
			if (aChild.getType() == 5) addChildren(aBox, aChild);
			else aBox.appendChild(build(aChild));
		}
		if (aFirst != null) aBox.appendChild(new TextRuns(aFirst, aLast));
	}
	
	/** Lays the boxes out to the width and collects the lines with their document positions. */
	public void layout()
	{
		lines.removeAllElements();
		// With no root or a width of 0 or less, there are no lines.
		if (root == null || layoutWidth <= 0) return;
		root.setOrigin(0, 0);
		// Height starts at 0; root.layout sets it.
		root.setSize(layoutWidth, 0);
		root.layout(renderer);
		for (LayoutBox aBox = root; aBox != null; aBox = aBox.getNextNode())
		{
			if (!(aBox instanceof TextRuns)) continue;
			TextRuns aRuns = (TextRuns)aBox;
			aRuns.textStart = ((Integer)offsets.get(aRuns.getFirstNode())).intValue();
			// Every TextRuns shares one spans vector, which draw empties each time, so offsetAt
			// sees only the last draw.
			aRuns.spans = spans;
			for (int i = 0; i < aRuns.runList.size(); i++)
			{
				TextRuns.Line aLine = (TextRuns.Line)aRuns.runList.elementAt(i);
				aLine.x = aRuns.getLeft();
				// top is relative to its TextRuns; adding getTop makes y a document coordinate.
				aLine.y = aLine.top + aRuns.getTop();
				aLine.start = aLine.offset + aRuns.textStart;
				lines.addElement(aLine);
			}
		}
	}
	
	public int getHeight()          { return root == null ? 0 : root.getHeight(); }
	public int getLineCount()       { return lines.size(); }
	public LineBox getLine(int i)   { return (LineBox)lines.elementAt(i); }
	
	/** The first line that reaches below the plot (so is at most partly visible), else the last. */
	public int getLastVisibleLineIndex()
	{
		// Returns 0 when there are no lines.
		int i = 0;
		for (; i < lines.size() - 1; i++)
			if (getLine(i).y + getLine(i).height > scrollY + plot.getHeight()) break;
		return i;
	}
	
	/** Draws the part of the document under the plot rectangle, scrolled by the scroll position. */
	public void draw(LayoutRect aPlot)
	{
		plot = aPlot;
		spans.removeAllElements();
		if (root == null || !renderer.beginDraw()) return;
		// The clip rectangle is in document coordinates, starting at the scroll position.
		root.draw(new LayoutRect(scrollX, scrollY, aPlot.getWidth(), aPlot.getHeight()), renderer);
		renderer.endDraw();
	}
	
	/** Scrolls by dy within the document; false when it is already at that end. */
	public boolean scrollBy(int dy)
	{
		// The maximum is the document height minus the plot height, or 0 when the document is
		// shorter. Example: height 1000, plot 300, scrollY 650, dy 100 gives 700.
		int aY = Math.max(0, Math.min(scrollY + dy, getHeight() - plot.getHeight()));
		boolean aMoved = aY != scrollY;
		scrollY = aY;
		return aMoved;
	}
	
	public Format getState()  { return state;     }
	public int getScrollX()   { return scrollX;   }
	public int getScrollY()   { return scrollY;   }
	public int getScreenX()   { return plot.left; }
	public int getScreenY()   { return plot.top;  }
	public int getSelectionStart()  { return 0; }
	public int getSelectionLength() { return 0; }
	
	DocumentRenderer renderer;
	Format state = Format.createDefault();
	LayoutRect plot;
	int layoutWidth, scrollX, scrollY;
	HtmlNode content;
	LayoutBox root;
	StringBuffer text = new StringBuffer();
	Hashtable offsets = new Hashtable();
	Vector lines = new Vector();
	Vector spans = new Vector();
}
