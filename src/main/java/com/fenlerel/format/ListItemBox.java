/*
 * Lays out and draws a list item: a marker column, with a bullet or a number, in front of the
 * child boxes, indented by one marker width for each enclosing list. The parent's layout gives
 * each item its zero-based index through setIndex before calling layout, and drawDecoration prints
 * index + 1. measureMarker switches the renderer font to the marker style and measures a fixed
 * template, so the column width depends on the list style and the number of digits, not on the
 * actual number.
 */
package com.fenlerel.format;

import com.fenlerel.LongRef;
import com.fenlerel.debug.DebugLog;

public class ListItemBox extends LayoutBox
{
	public static ListItemBox create(HtmlNode anElement)
		{ return new ListItemBox(anElement); }
	
	protected ListItemBox(HtmlNode anElement) { super(anElement); }
	
	public void setIndex(int anIndex) { index = anIndex; }
	
	@Override
	void drawDecoration(LayoutRect aRect, DocumentRenderer aRender)
	{
		super.drawDecoration(aRect, aRender);
		Format aFmt = new Format();
		
		applyStyle(aFmt, 103120, aRender);
		DebugLog.check((aFmt.presentFlags & 0x200) != 0);
		aRender.setStrokeColor(aFmt.textColor);
		
		aRender.applyFont(aFmt.fontFace, aFmt.fontSize,
			aFmt.fontStyle, aFmt.smallCaps);
		int aLeft    = getContentLeft();
		int aHeader  = measureMarker(aRender);
		
		int aTop   = getContentTop ();
		int aWidth = aHeader;
		int aPt    = aLeft;
		// one marker width of indent per enclosing list level
		for (int anCount = countListLevels(); anCount > 0; anCount--)
			aPt += aWidth;
		
		// The text baseline sits the line height minus the descent below the content top.
		int aDesct = aRender.getDescent ();
		int anAsc  = aRender.getLineHeight();
		
		aTop += (anAsc - aDesct);
		
		// listStyle 0 selects a bullet; any other value numbers the item.
		if (aFmt.listStyle == 0)
		{
			aRender.drawText(BULLET, 0, BULLET.length, aPt, aTop);
		}
		else
		{
			StringBuffer aBuf = new StringBuffer(". ".length() + 5);
			aBuf.append(index + 1); aBuf.append(". ");
			
			char[] aNum = new char[aBuf.length()];
			aBuf.getChars(0, aBuf.length(), aNum, 0);
			
			// The number is right-aligned in the marker column. For example, with a column of 40
			// and "3. " measuring 25, the text is drawn 15 pixels in.
			int anOffset = aWidth - aRender.measureText(aNum, 0, aNum.length);
			
			aRender.drawText(aNum, 0, aNum.length, aPt + anOffset, aTop);
		}
	}
	
	@Override
	public boolean layout(DocumentRenderer aRender)
	{
		loadStyle(aRender);
		
		// The marker column is one marker width for each enclosing list level plus one for this
		// item's own marker, and the children are placed to its right.
		int aW = (countListLevels() + 1) * measureMarker(aRender);
		
		LongRef aMinWidth=new LongRef(0), aMaxWidth=new LongRef(0);
		measureWidths(aRender, aMinWidth, aMaxWidth);
		int     aBodyW = getContentWidth();
		
		// When the content width is below the measured minimum, the body widens to that minimum
		// with the insets taken off, so that it compares with a content width.
		if ((aBodyW + getExtraWidth(aRender)) < aMinWidth.value)
			aBodyW = (int)(aMinWidth.value - getExtraWidth(aRender));
		
		LayoutBox aChild = getFirstChild();
		
		contentLength = getElement().getContentLength();
		
		int aLeft = getContentLeft();
		int aTop  = getContentTop ();
		
		int aHeight = 0;
		
		for (; aChild != null; aChild = aChild.getNextSibling())
		{
			aChild.setOrigin(aLeft + aW, aTop  + aHeight);
			aChild.setSize(aBodyW - aW, aChild.getHeight());
			
			if (!aChild.layout(aRender)) return false;
			
			aHeight += aChild.getHeight();
			
			// A child wider than its slot widens the body to the child's width plus the marker
			// column.
			if (aBodyW < (aChild.getWidth() + aW))
				aBodyW = aChild.getWidth() + aW;
			contentLength += aChild.getContentLength();
		}
		
		setWidth(aBodyW); setHeight(aHeight);
		
		return true;
	}
	
	@Override
	public void measureWidths(DocumentRenderer aRender, LongRef aMinWidth, LongRef aMaxWidth)
	{
		super.measureWidths(aRender, aMinWidth, aMaxWidth);
		// The marker column width is added on top of the stacked children's widths.
		int aW = (countListLevels() + 1) * measureMarker(aRender);
		aMinWidth.value += aW; aMaxWidth.value += aW;
	}
	
	int measureMarker(DocumentRenderer aRender)
	{
		Format aFmt = new Format();
		applyStyle(aFmt, 102608, aRender);
		
		aRender.applyFont(aFmt.fontFace, aFmt.fontSize,
			aFmt.fontStyle, aFmt.smallCaps);

		if (aFmt.listStyle == 0)
		{
			return aRender.measureText(BULLET, 0, BULLET.length);
		}
		else
		{
			// Indices below 100 measure the template's last four characters (two digits and ". "),
			// indices below 1000 measure five, and larger ones all seven. For example, index 150
			// is measured with three digits.
			if (index < 100)
				return aRender.measureText(NUMBER_PATTERN,
					3, NUMBER_PATTERN.length - 3);
			else if (index < 1000)
				return aRender.measureText(NUMBER_PATTERN,
					2, NUMBER_PATTERN.length - 2);
			else
				return aRender.measureText(NUMBER_PATTERN,
					0, NUMBER_PATTERN.length);
		}
	}
	
	/**
	 * Counts the elements of type 8 on the path from this item's element up to the root.
	 */
	int countListLevels()
	{
		HtmlNode aNode = getElement(); int aCnt = 0;
		
		for (; aNode != null; aNode = aNode.getParent())
			if (aNode.getType() == 8)
				aCnt++;
		
		return aCnt;
	}
	
	/**
	 * Zero-based position among the parent's list-item children, set through setIndex.
	 */
	int index;
	
	final static char [] NUMBER_PATTERN = {'0', '0', '0', '0', '0', '.', ' '};
	final static char [] BULLET         = {'\u2022', ' '};
}
