/*
 * Lays out and draws an image element. loadImage loads the image once, from the element's
 * attribute 4 through the renderer, and caches it in the image field; measureWidths, layout and
 * drawDecoration all reuse that field, and clear drops it. layout works out scale factors from the
 * style, or shrinks the image to fit the content width, and then sizes the box from the image's
 * pixel size. drawDecoration paints the image and adds an overlay when the box's start offset
 * falls inside the renderer's selection.
 */
package com.fenlerel.format;

import com.fenlerel.LongRef;

public class ImageBox extends LayoutBox
{
	public static ImageBox create(HtmlNode anElement)
		{ return new ImageBox(anElement); }
	
	protected ImageBox(HtmlNode anElement) { super(anElement); }
	
	@Override
	public void clear() { image = null; }
	
	@Override
	public void measureWidths(DocumentRenderer aRender,
		LongRef aMinWidth, LongRef aMaxWidth)
	{
		super.measureWidths(aRender, aMinWidth, aMaxWidth);
		
		// Both the minimum and the maximum grow by the image's natural pixel width, or by 0 when
		// no image loads.
		int aWidth = loadImage(aRender) != null ? loadImage(aRender).getWidth() : 0;
		
		aMinWidth.value += aWidth;
		aMaxWidth.value += aWidth;
	}
	
	@Override
	public boolean layout(DocumentRenderer aRender)
	{
		loadStyle(aRender);
		
		SpanInfo aImg = loadImage(aRender);
		if (aImg != null)
		{
			// Autofit starts on only for plain-text rendering, and an explicit width or height in
			// the style turns it off.
			boolean anAutofit = aRender.isPlainText();
			scaleX = scaleY = 1.0f;
			
			Format aFmt = element.getStyle();
			if (aFmt != null)
			{
				if ((aFmt.presentFlags & 0x40000) != 0)
				{
					// The style size is in tenths of the line height. With fontHeight 20 and
					// imageWidth 50 the target is 100 pixels, and a 200-pixel-wide image gives
					// scaleX 0.5. When only one dimension is set, the other scale copies it so the
					// aspect ratio is kept.
					scaleX  = fontHeight * aFmt.imageWidth / 10;
					scaleX /= aImg.getWidth();
					
					if ((aFmt.presentFlags & 0x80000) == 0)
						scaleY = scaleX;
					
					anAutofit = false;
				}
				if ((aFmt.presentFlags & 0x80000) != 0)
				{
					scaleY  = fontHeight * aFmt.imageHeight / 10;
					scaleY /= aImg.getHeight();
					
					if ((aFmt.presentFlags & 0x40000) == 0)
						scaleX = scaleY;
					
					anAutofit = false;
				}
			}
			// autofit
			if (anAutofit)
			{
				int aWidth = getContentWidth();
				
				// Autofit only shrinks: an image narrower than the content width keeps scale 1.
				if (aWidth < aImg.getWidth())
				{
					scaleX = scaleY = (float)aWidth/aImg.getWidth();
				}
			}
			// Adding 0.5 before truncating rounds the scaled size to the nearest pixel, and
			// setHeight then adds the style's vertical insets around it.
			setHeight((int)(0.5 + aImg.getHeight() * scaleY));
			setWidth ((int)(0.5 + aImg.getWidth()  * scaleY));
		}
		else
		{
			setHeight(0); setWidth(0);
		}
		contentLength = getElement().getContentLength();
		
		return true;
	}
	
	@Override
	void drawDecoration(LayoutRect aRect, DocumentRenderer aRender)
	{
		super.drawDecoration(aRect, aRender);
		aRender.drawImage(getContentLeft(), getContentTop(), loadImage(aRender), scaleY);
		
		if (aRender.hasSelection())
		{
			// The extra overlay is drawn only when the image's start offset lies within the
			// renderer's selection. The bits of getCapabilities select the background (4),
			// redrawing the image (1) and the outline (2).
			int aStartOff = getStartOffset();
			if (aStartOff >= aRender.getSelectionStart() &&
				aStartOff < aRender.getSelectionEnd())
			{
				Format  aStyle = new Format();
				applyStyle(aStyle, 1536, aRender);
				int    aMask  = aRender.getCapabilities();
				// pickColor gives one colour from the selection style's text and background
				// colours, and the fill and the outline below both use it.
				long aRectBk= aRender.pickColor(aStyle.textColor,
                    aStyle.backgroundColor);

				if ((aMask & 4) != 0)
				{
					aRender.setFillColor(aRectBk);
					aRender.setTextColor(aRectBk);
					aRender.fillRect(left, top, right, bottom);
				}
				if ((aMask & 1) != 0)
					aRender.drawImage(getContentLeft(), getContentTop(), loadImage(aRender), scaleY);
				if ((aMask & 2) != 0)
				{
					aRender.setFillColor(aRectBk);
					aRender.drawLine(left, top, right, top);
					aRender.drawLine(left, bottom, right, bottom);
					aRender.drawLine(left, top, left, bottom);
					aRender.drawLine(right, top, right, bottom);
				}
			}
		}
	}
	
	SpanInfo loadImage(DocumentRenderer aRender)
	{
		// The image is cached after the first successful load. A missing source or a failed load
		// leaves image null, so each later call tries the load again.
		if (image != null) return image;
		
		String aSrc = getElement().getAttribute(4);
		if (aSrc != null)
			try { image = aRender.loadImage(aSrc); } catch (Exception e) {}
		return image;
	}
	
	SpanInfo image = null;
	float    scaleX, scaleY;
}
