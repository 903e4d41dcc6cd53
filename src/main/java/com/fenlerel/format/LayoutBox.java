/*
 * Builds the tree of layout boxes that follows the HtmlNode elements. Each box holds its pixel
 * rectangle, links to its parent and siblings, its element, and a contentLength that counts the
 * text positions it covers. measureWidths gathers minimum and maximum widths from the leaves
 * upward. layout then stacks the children inside the content area and sizes the box, and draw
 * paints the decoration and recurses into the children, clipped to each box. Margins and padding
 * go through toPixels, which depends on the fontHeight set by loadStyle. The position queries map
 * text offsets to boxes by summing lengths, counting the element's own length first and then each
 * child's in order.
 */
package com.fenlerel.format;

import android.graphics.Point;

import com.fenlerel.LongRef;
import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.viewer.ThemeActivity;

public class LayoutBox
{
	/**
	 * Result of hitTest: the element under the point and an offset within it. This class always
	 * sets the offset to 0.
	 */
	public static class HitResult
	{
		HtmlNode element;
		int      offset;
	}
	
	public int getWidth()  { return right - left;   }
	public int getHeight() { return bottom - top;   }
	
	/**
	 * Edges are inclusive, so a point on the shared edge of two stacked boxes lies in both;
	 * hitTest takes the first such child in order.
	 */
	public boolean contains(int aX, int aY)
		{ return aX >= left && aX <= right && aY >= top && aY <= bottom;  }
	
	protected LayoutBox(HtmlNode anElement)
		{ element = anElement; bottom = right = top = left = fontHeight = 0; }
	
	public static LayoutBox create(HtmlNode anElement)
		{ return new LayoutBox(anElement); }
	
	public void appendChild(LayoutBox aChild)
	{
		// A box may have only one parent. Appending links the box at the tail of the doubly linked
		// sibling list, so children keep insertion order, and layout uses that order to stack
		// them.
		DebugLog.check(aChild.parent == null);
		aChild.parent = this;
		
		if (firstChild == null)
		{
			firstChild = aChild;
			lastChild  = aChild;
		}
		else
		{
			aChild.prevSibling = lastChild;
			lastChild.nextSibling = aChild;
			lastChild = aChild;
		}
	}
	
	public void clear()
	{
		// The next sibling is read before a child is cleared, because clear nulls that child's
		// sibling links.
		for (LayoutBox aChl = firstChild; aChl != null;)
		{
			LayoutBox aChlDel = aChl;
			aChl              = aChl.nextSibling;
			aChlDel.clear();
		}
		
		parent      = firstChild = lastChild  = null;
		prevSibling = nextSibling = null;
		element     = null;
	}
	
	public LayoutBox getNextSibling() { return nextSibling; }
	public LayoutBox getPrevSibling() { return prevSibling; }
	public LayoutBox getFirstChild()  { return firstChild;  }
	public LayoutBox getLastChild()   { return lastChild;   }
	public LayoutBox getParent()      { return parent;      }
	
	/**
	 * Pre-order successor: the first child if there is one, otherwise the nearest next sibling of
	 * this box or of an ancestor. The result is null after the last box of the tree.
	 */
	public LayoutBox getNextNode()
	{
		LayoutBox aBox = this;
		
		if (getFirstChild() != null) aBox = getFirstChild();
		else
			for (; aBox != null; aBox = aBox.getParent())
				if (aBox.getNextSibling() != null)
				{
					aBox = aBox.getNextSibling(); break;
				}
		
		return aBox;
	}
	
	/**
	 * Walks backwards (previous siblings, then ancestors), descending to the last child until an
	 * image box (type 13) is reached. It stops at a box that overlaps this one horizontally and
	 * lies wholly above it. Returns null once the root is passed.
	 */
	public LayoutBox findPrevHit()
	{
		LayoutBox aBox = this;
		for (;;)
		{
			if (aBox.getPrevSibling() != null)
			{
				aBox = aBox.getPrevSibling();
				while (aBox.getLastChild() != null && !isImage(aBox.getLastChild()))
					aBox = aBox.getLastChild();
				// The stop test needs strict horizontal overlap, so boxes that only touch at an
				// edge don't count, and the candidate's bottom must be at or above this box's top.
				// A box reached through the parent branch is not tested; the walk goes on from its
				// previous siblings.
				if (aBox.right > left && right > aBox.left && aBox.bottom <= top) break;
			}
			else aBox = aBox.getParent();
			if (aBox == null) break;
		}
		return aBox;
	}
	
	/**
	 * Type 13 marks an image element. A box with no element is not treated as an image.
	 */
	static boolean isImage(LayoutBox aLayoutBox)
	{
		return aLayoutBox.getElement() != null &&
			aLayoutBox.getElement().getType() == 13;
	}
	
	/**
	 * Mirror of findPrevHit. It walks next siblings, then ancestors, and descends through first
	 * children while the first child is not an image box. It stops at a box that overlaps
	 * horizontally and starts at or below this box's bottom, and returns null once the root is
	 * passed.
	 */
	public LayoutBox findNextHit()
	{
		LayoutBox aBox = this;
		for (;;)
		{
			if (aBox.getNextSibling() != null)
			{
				aBox = aBox.getNextSibling();
				while (aBox.getFirstChild() != null && !isImage(aBox.getFirstChild()))
					aBox = aBox.getFirstChild();
				if (aBox.right > left && right > aBox.left && bottom <= aBox.top) break;
			}
			else aBox = aBox.getParent();
			if (aBox == null) break;
		}
		
		return aBox;
	}
	
	public HtmlNode getElement()       { return element;       }
	public int      getContentLength() { return contentLength; }
	
	/**
	 * Moves the box and keeps its width and height.
	 */
	public void setOrigin(int aLeft, int aTop)
	{
		int aWidth = getWidth(), aHeight = getHeight();
		left = aLeft; top = aTop; setSize(aWidth, aHeight);
	}
	
	public void setSize(int aW, int aH)
		{ right = left + aW; bottom = top + aH; }
	
	/**
	 * Top of the content area: top plus the margin, border and padding terms, each added only when
	 * its presentFlags bit is set. Borders are already in pixels; margins and padding go through
	 * toPixels.
	 */
	public int getContentTop()
	{
		int aMargin = top;
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aMargin += toPixels(aFmt.topMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.topBorder <= 3);
				aMargin += aFmt.topBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aMargin += toPixels(aFmt.topPadding);
		}
		return aMargin;
	}
	
	/**
	 * Horizontal counterpart of getContentTop: left plus the left margin, border and padding, each
	 * added only when its presentFlags bit (2, 8 or 0x4000) is set.
	 */
	public int getContentLeft()
	{
		int aMargin = left;
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aMargin += toPixels(aFmt.leftMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.leftBorder <= 3);
				aMargin += aFmt.leftBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aMargin += toPixels(aFmt.leftPadding);
		}
		return aMargin;
	}
	
	/**
	 * Takes getHeight and subtracts the vertical insets. The result is clamped at 0.
	 */
	public int getContentHeight()
	{
		int aHeight = getHeight();
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aHeight -= toPixels(aFmt.topMargin) + toPixels(aFmt.bottomMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.topBorder <= 3);
				DebugLog.check(aFmt.bottomBorder <= 3);
				aHeight -= aFmt.topBorder + aFmt.bottomBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aHeight -= toPixels(aFmt.topPadding) + toPixels(aFmt.bottomPadding);
		}
		return aHeight < 0 ? 0 : aHeight;
	}
	
	/**
	 * Counterpart of getContentHeight: takes getWidth and subtracts the horizontal insets. layout,
	 * hitTest and getPointAt use it as the horizontal extent. Clamped at 0.
	 */
	public int getContentWidth()
	{
		int aWidth = getWidth();
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aWidth -= toPixels(aFmt.leftMargin) + toPixels(aFmt.rightMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.leftBorder <= 3);
				DebugLog.check(aFmt.rightBorder <= 3);
				aWidth -= aFmt.leftBorder + aFmt.rightBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aWidth -= toPixels(aFmt.leftPadding) + toPixels(aFmt.rightPadding);
		}
		return aWidth < 0 ? 0 : aWidth;
	}
	
	/**
	 * Takes a content size and adds the same horizontal insets that getContentWidth subtracts.
	 * Example: with margins 2+2 pixels and borders 1+1, setWidth(100) gives a box width of 106.
	 */
	public void setWidth(int aSize)
	{
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aSize += toPixels(aFmt.leftMargin) + toPixels(aFmt.rightMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.leftBorder <= 3);
				DebugLog.check(aFmt.rightBorder <= 3);
				aSize += aFmt.leftBorder + aFmt.rightBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aSize += toPixels(aFmt.leftPadding) + toPixels(aFmt.rightPadding);
		}
		setSize(aSize, getHeight());
	}
	
	/**
	 * Vertical counterpart of setWidth: adds the top and bottom margin, border and padding to the
	 * content height and keeps the current width.
	 */
	public void setHeight(int aSize)
	{
		Format aFmt = element.getStyle();
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aSize += toPixels(aFmt.topMargin) + toPixels(aFmt.bottomMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.topBorder <= 3);
				DebugLog.check(aFmt.bottomBorder <= 3);
				aSize += aFmt.topBorder + aFmt.bottomBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aSize += toPixels(aFmt.topPadding) + toPixels(aFmt.bottomPadding);
		}
		setSize(getWidth(), aSize);
	}
	
	/**
	 * Pre-order successor of aNode within aRoot's subtree: its first child, otherwise the next
	 * sibling of aNode or of its nearest ancestor below aRoot. The result is null once the climb
	 * reaches aRoot.
	 */
	public static HtmlNode findNextElement(HtmlNode aNode, HtmlNode aRoot)
	{
		if (aNode.getFirstChild() == null)
		{
			for (; aNode != aRoot; aNode = aNode.getParent())
				if (aNode.getNextSibling() != null)
				{
					aNode = aNode.getNextSibling(); break;
				}
		}
		else aNode = aNode.getFirstChild();
		
		return aNode != aRoot ? aNode : null;
	}
	
	/**
	 * Finds the element of the first next sibling met on this box or any ancestor, or null when no
	 * box on that path has one. getElementAt uses it as the exclusive end of its element walk.
	 */
	public HtmlNode findElementAfter()
	{
		HtmlNode aNode = null;
		LayoutBox aBox = this;
		do
		{
			if (aBox.getNextSibling() != null)
			{
				aNode = aBox.getNextSibling().element;
				break;
			}
			aBox = aBox.getParent();
		}
		while (aBox != null);
		
		return aNode;
	}
	
	public void draw(LayoutRect aClipRect, DocumentRenderer aRender)
	{
		// The clip narrows at each level, so children draw only inside their parent and the
		// incoming clip. An empty intersection skips the box and its whole subtree.
		aClipRect = aClipRect.intersect(left, top, right, bottom);
		if (aClipRect.getWidth() == 0 || aClipRect.getHeight() == 0) return;
		
		drawDecoration(aClipRect, aRender);
		
		for (LayoutBox aBox = firstChild; aBox != null; aBox = aBox.nextSibling)
			aBox.draw(aClipRect, aRender);
	}
	
	/**
	 * Each child starts at the content top-left and gets the full content width. The box becomes
	 * as wide as the widest child, and never narrower than the content width; its height is the
	 * sum of the child heights. Both get the insets added.
	 */
	public boolean layout(DocumentRenderer aRender)
	{
		loadStyle(aRender);
		
		LayoutBox aChl = firstChild;
		
		int aAvailWidth = getContentWidth();
		int aWidth  = aAvailWidth;
		int aLeft   = getContentLeft();
		int aTop    = getContentTop();
		int aHeight = 0;
		contentLength = getElement().getContentLength();
		
		// aLineCount advances only for list-item children (type 9), so each of them gets a
		// zero-based index among the list items. A child whose layout returns false stops the
		// whole layout.
		for (int aLineCount = 0; aChl != null; aChl = aChl.nextSibling)
		{
			// The origin and width are set before the child's layout because the child reads its
			// content area from them. The height carries over from any earlier layout until the
			// child sets it again.
			aChl.setOrigin(aLeft, aTop + aHeight);
			aChl.setSize(aAvailWidth, aChl.getHeight());
			
			if (aChl.getElement().getType() == 9)
				((ListItemBox)aChl).setIndex(aLineCount++);
			
			if (!aChl.layout(aRender)) return false;
			
			aHeight += aChl.getHeight();
			if (aWidth < aChl.getWidth())
				aWidth = aChl.getWidth();
			contentLength += aChl.getContentLength();
		}
		
		setWidth(aWidth); setHeight(aHeight);
		return true;
	}
	
	/**
	 * Children stack vertically, so their widths combine by maximum, not by sum, and then this
	 * box's horizontal insets are added. For example, children with minimums 30 and 50 and insets
	 * of 6 give a minimum of 56.
	 */
	public void measureWidths(DocumentRenderer aRender, LongRef aMinWidth, LongRef aMaxWidth)
	{
		loadStyle(aRender);
		
		aMinWidth.value = aMaxWidth.value = 0;
		LongRef aMin=new LongRef(), aMax=new LongRef();
		for (LayoutBox aBox = firstChild; aBox != null; aBox = aBox.getNextSibling())
		{
			aBox.measureWidths(aRender, aMin, aMax);
			if (aMinWidth.value < aMin.value) aMinWidth.value = aMin.value;
			if (aMaxWidth.value < aMax.value) aMaxWidth.value = aMax.value;
		}
		
		long aExtra = getExtraWidth(aRender);
		aMinWidth.value += aExtra;
		aMaxWidth.value += aExtra;
	}
	
	protected long getExtraWidth(DocumentRenderer aRender)
	{
		// loadStyle runs first so that toPixels uses the current line height.
		loadStyle(aRender);
		
		long aWidth = 0;
		Format aFmt = element.getStyle();
		
		if (aFmt != null)
		{
			if ((aFmt.presentFlags & 2) != 0)
				aWidth += toPixels(aFmt.leftMargin) + toPixels(aFmt.rightMargin);
			if ((aFmt.presentFlags & 8) != 0)
			{
				DebugLog.check(aFmt.leftBorder <= 3);
				aWidth += aFmt.leftBorder;
				DebugLog.check(aFmt.rightBorder <= 3);
				aWidth += aFmt.rightBorder;
			}
			if ((aFmt.presentFlags & 0x4000) != 0)
				aWidth += toPixels(aFmt.leftPadding) + toPixels(aFmt.rightPadding);
		}
		
		return aWidth < 0 ? 0 : aWidth;
	}
	
	/**
	 * The element's own text comes before the children's. Elements from this box's element up to
	 * the first child's element are walked in tree order, and a position inside them maps to the
	 * box's top-left. Otherwise the position goes to the child whose contentLength holds it. A
	 * position past the end maps to the bottom-right of the content area.
	 */
	public Point getPointAt(DocumentRenderer aRender, int aStartPos)
	{
		LayoutBox aChild = getFirstChild();
		if (aChild == null)
			return new Point(left, top);
		
		HtmlNode  anElm  = getElement();
		for (; anElm != aChild.getElement(); anElm = anElm.getNextInTree())
		{
			if (aStartPos < anElm.getContentLength())
				return new Point(left, top);
			aStartPos -= anElm.getContentLength();
		}
		
		do
		{
			if (aChild.getContentLength() > aStartPos)
				return aChild.getPointAt(aRender, aStartPos);
			aStartPos -= aChild.getContentLength();
			aChild     = aChild.getNextSibling();
		}
		while (aChild != null);
		
		return new Point(getContentLeft() + getContentWidth(),
			getContentTop() + getContentHeight());
	}
	
	public LayoutBox hitTest(DocumentRenderer aRender,
		int aPointX, int aPointY, HitResult aHit, boolean aForceHit) 
	{
		// With aForceHit, a point outside the content area (edges inclusive) misses this box and
		// gives null. Without it, this box answers for any point it is given.
		if (aForceHit)
		{
			if (aPointX < getContentLeft() || aPointX > getContentLeft() + getContentWidth())
				return null;
			
			if (aPointY < getContentTop() || aPointY > getContentTop() + getContentHeight())
				return null;
		}
		
		LayoutBox aBox = getFirstChild();

		// The first child that contains the point takes the hit, recursing with the same
		// arguments. If no child does, this box is the hit, at offset 0.
		for (; aBox != null; aBox = aBox.getNextSibling())
			if (aBox.contains(aPointX, aPointY))
				return aBox.hitTest(aRender, aPointX, aPointY, aHit, aForceHit);

		aHit.element = getElement();
		aHit.offset = 0;

		return this;
	}
	
	public LayoutBox findNodeAt(int aPos, LongRef anOffset)
	{
		// A position at or beyond contentLength lies outside this box, so the result is null.
		if (getContentLength() <= aPos) return null;
		
		LayoutBox aBox = getFirstChild();
		// The element's own length comes before the children's, as in getPointAt.
		int anOwn = aBox != null ? getElement().getContentLength() : 0;
		if (aPos < anOwn) aBox = null; else aPos -= anOwn;
		
		for (; aBox != null; aBox = aBox.getNextSibling())
		{
			if (aPos < aBox.getContentLength())
				return aBox.findNodeAt(aPos, anOffset);
			
			aPos -= aBox.getContentLength();
		}
		
		// The remaining position is relative to this box's own text.
		anOffset.value = aPos;
		return this;
	}
	
	/**
	 * Maps a document position to the element that holds it. findNodeAt finds the innermost box
	 * and the offset within it. Elements are then walked in tree order from that box's element,
	 * subtracting each length until the offset fits, and the walk stops before the element
	 * findElementAfter returns. The result is null when the position is out of range or runs past
	 * that bound.
	 */
	public HtmlNode getElementAt(int aPos, LongRef anOffset)
	{
		HtmlNode aRoot = findElementAfter();
		
		int anOff32 = 0; LongRef aLRef = new LongRef(aPos);
		
		LayoutBox aBox = findNodeAt(aPos, aLRef);
		if (aBox == null) return null;
		
		anOff32 = (int)aLRef.value;
		
		HtmlNode anElement = aBox.getElement();
		for (; anElement != null; anElement = findNextElement(anElement, aRoot))
		{
			if (anOff32 < anElement.getContentLength())
			{
				anOffset.value = anOff32;
				return anElement;
			}
			
			anOff32 -= anElement.getContentLength();
		}
		
		return null;
	}
	
	/**
	 * Searches level by level. Among this box and its following siblings, the first whose vertical
	 * span includes aY (edges inclusive) is taken, and the search then repeats among its children.
	 * Returns the deepest box found, or null when the first row misses.
	 */
	public LayoutBox findNodeAtY(int aY)
	{
		LayoutBox aBox = this, aReturnBox = null;
		LayoutBox aChl = this;

		// this box and its next siblings are tested first, then the children of each hit
		while (aBox != null)
		{
			aBox = null;
			while (aChl != null && aBox == null)
			{
				if (aChl.top <= aY && aY <= aChl.bottom) aBox = aChl;
				aChl = aChl.getNextSibling();
			}

			if (aBox != null)
			{
				aReturnBox = aBox;
				aChl = aBox.getFirstChild();
			}
		}

		return aReturnBox;
	}
	
	public int getChildLength(int aWidth)
		{ DebugLog.check(false); return getContentLength(); }
	
	public int getChildWidth(int aPos)
		{ DebugLog.check(false); return getContentHeight(); }
	
	/**
	 * Offset of this box's first position in the whole tree: the lengths before it inside its
	 * parent, plus the parent's own start offset, found recursively up to the root, which starts
	 * at 0.
	 */
	public int getStartOffset()
	{
		LayoutBox aBox = getParent();
		if (aBox == null) return 0;
		LayoutBox aChl = aBox.getFirstChild();
		
		int aStart = 0;
		do
		{
			aStart += aChl.getContentLength();
			aChl = aChl.getNextSibling();
		}
		while (aChl != null);

		// If the children's lengths add up to the parent's whole length, the parent has no text of
		// its own, and the earlier siblings' lengths are enough. Otherwise the parent's element
		// text comes first, so the code sums the lengths of elements walked in tree order from the
		// parent's element to this box's element.
		if (aBox.getContentLength() == aStart)
			for (aChl = aBox.getFirstChild(), aStart = 0;
				aChl != this; aStart += aChl.getContentLength(),
				aChl = aChl.getNextSibling());
		else
		{
			aStart = 0;
			for (HtmlNode aNode = aBox.getElement(), aTarget = getElement();
				aNode != aTarget; aStart += aNode.getContentLength(), aNode = aNode.getNextInTree());
		}

		return aStart + aBox.getStartOffset();
	}
	
	/**
	 * Border strips are filled with the colour stored in borderColor. The background is then drawn
	 * only inside the borders and clipped, so it never overdraws the strips.
	 */
	void drawDecoration(LayoutRect aClipRect, DocumentRenderer aRender)
	{
		Format aFmt = element.getStyle();
		if (aFmt == null)
		{
			return;
		}
		
		// Fills leave out the margin area, so the outer edge of the border lies at the box edge
		// minus the margins.
		int aLeft = left + toPixels(aFmt.leftMargin);
		int aTop = top + toPixels(aFmt.topMargin);
		int aRight = right - toPixels(aFmt.rightMargin);
		int aBottom = bottom - toPixels(aFmt.bottomMargin);
		int aInnerLeft = aLeft;
		int aInnerRight = aRight;
		
		if ((aFmt.presentFlags & 8) != 0)
		{
			aRender.setFillColor(aFmt.borderColor);
			aRender.setTextColor(aFmt.borderColor);
			
			// The left and right strips cover the full bordered height, and the top and bottom
			// strips the full bordered width, so corners are painted twice in the same colour. The
			// background uses the inner left and right edges, and the top and bottom after they
			// move in.
			if (aFmt.leftBorder != 0)
			{
				int aSide = aLeft + aFmt.leftBorder;
				aRender.fillRect(aLeft, aTop, aSide, aBottom);
				aInnerLeft = aSide;
			}
			if (aFmt.rightBorder != 0)
			{
				int aSide = aRight - aFmt.rightBorder;
				aRender.fillRect(aSide, aTop, aRight, aBottom);
				aInnerRight = aSide;
			}
			if (aFmt.topBorder != 0)
			{
				int aSide = aTop + aFmt.topBorder;
				aRender.fillRect(aLeft, aTop, aRight, aSide);
				aTop = aSide;
			}
			if (aFmt.bottomBorder != 0)
			{
				int aSide = aBottom - aFmt.bottomBorder;
				aRender.fillRect(aLeft, aSide, aRight, aBottom);
				aBottom = aSide;
			}
		}
		
		if ((aFmt.presentFlags & 0x400) != 0)
		{
			// The background colour is adjusted for the renderer's dark mode before it is filled.
			long aColor = ThemeActivity.adjustColorForTheme(aRender.isDark(), aFmt.backgroundColor);
			aRender.setFillColor(aColor);
			aRender.setTextColor(aColor);
			
			aClipRect = aClipRect.intersect(aInnerLeft, aTop, aInnerRight, aBottom);
			aRender.fillRect(aClipRect.left, aClipRect.top, aClipRect.right, aClipRect.bottom);
		}
	}
	
	/**
	 * Must run before toPixels is used: it sets fontHeight to the renderer's line height, which is the scale
	 * for all margin and padding conversions.
	 */
	void loadStyle(DocumentRenderer aRender)
	{
		Format aStyle = new Format();
		applyStyle(aStyle, 69840, aRender);
		
		aRender.applyFont(aStyle.fontFace, aStyle.fontSize, aStyle.fontStyle,
			aStyle.smallCaps);
		fontHeight = aRender.getLineHeight();
	}
	
	public void applyStyle(Format aStyle, int aMask, DocumentRenderer aRender)
	{
		// The element's styles fill aStyle for the fields in the mask, and then mergeFields brings
		// in the renderer's current state under the same mask, so the result depends on the
		// renderer state at the time of the call.
		getElement().applyStyles (aStyle,  aMask);
		aStyle.mergeFields(aRender.getState(), aMask);
	}
	
	/**
	 * Static form of applyStyle, for a node given directly instead of this box's element.
	 */
	public static void applyStyleTo(HtmlNode aNode, Format aStyle, int aMask, DocumentRenderer aRender)
	{
		aNode.applyStyles (aStyle,  aMask);
		aStyle.mergeFields(aRender.getState(), aMask);
	}

	/**
	 * Scales by the current line height, so the result is only valid after loadStyle.
	 */
	public int toPixels(int aValue)
		{ return DocumentRenderer.scaleAndRound(aValue, fontHeight); }
	
	public int getBaseline() { return 0; }
	
	/**
	 * Box rectangle in pixels, including margins, borders and padding; the getContent methods
	 * derive the content area from it.
	 */
	public int left, top, right, bottom;
	int fontHeight;
	
	LayoutBox parent;
	LayoutBox firstChild, lastChild;
	LayoutBox prevSibling, nextSibling;
	
	HtmlNode  element;
	/**
	 * Number of text positions covered: the element's own length plus every child's, as layout
	 * sets it.
	 */
	int       contentLength;
}
