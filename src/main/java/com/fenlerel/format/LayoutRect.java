/*
 * Mutable integer rectangle stored as its edges, with right and bottom derived from the origin
 * plus a size. Layout drawing uses intersect to narrow its clip rectangle at each level.
 */
package com.fenlerel.format;

import android.graphics.Point;

public class LayoutRect
{
	public LayoutRect() { }
	
	public LayoutRect(int aX, int anY, int aWidth, int aHeight)
	{
		left = aX; top = anY; right = aX + aWidth; bottom = anY + aHeight;
	}
	
	public LayoutRect(final LayoutRect aRct)
		{ left = aRct.left; top = aRct.top;
			  right = aRct.right; bottom = aRct.bottom; }
	
	public int getWidth()  { return right - left;   }
	public int getHeight() { return bottom - top;   }
	
	public LayoutRect intersect(int aLeft, int aTop, int aRight, int aBottom)
	{
		// When the rectangles don't overlap, the result is all zeros, with width and height 0.
		if (left   > aRight)  return new LayoutRect();
		if (top    > aBottom) return new LayoutRect();
		if (right  < aLeft)   return new LayoutRect();
		if (bottom < aTop)    return new LayoutRect();
		
		// Clamping to this rectangle returns a new one and leaves this one unchanged. Rectangles
		// that only touch give a zero-size result; for example (0,0,10,10) with (10,0,20,10) gives
		// width 0.
		if (aLeft  <= left)   aLeft  = left;
		if (aTop   <= top)    aTop   = top;
		if (aRight >= right)  aRight = right;
		if (aBottom>= bottom) aBottom= bottom;
		
		return new LayoutRect(aLeft, aTop,
			aRight - aLeft, aBottom - aTop);
	}
	
	public Point getTopLeft() { return new Point(left, top); }
	public Point getBottomRight() { return new Point(right, bottom); }
	
	public boolean contains(int aX, int aY)
	{ return aX >= left && aX <= right && aY >= top && aY <= bottom;  }
	
	public void setPosition(int aX, int aY)
	{
		final int aW = getWidth(), aH = getHeight();
		left = aX; top = aY; right = aX + aW; bottom = aY + aH;
	}
	
	public void setSize(int aW, int aH) { right = left + aW; bottom = top + aH; }
	
	public int left, top, right, bottom;
}
