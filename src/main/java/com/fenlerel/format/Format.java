/*
 * Holds one set of paragraph and character style values plus presentFlags, a bit mask of which
 * value groups were set explicitly. Parsed entries fill a format, mergeFields completes it with
 * groups it lacks from another format, and copyFrom duplicates it. createDefault marks every group
 * bit from 0 to 19 present, so merging from it can supply any group the mask selects that the
 * target lacks.
 */
package com.fenlerel.format;

public class Format {
	/**
	 * Bits 0 to 19 are used, and one bit may cover several fields.
	 */
	public int presentFlags;
	public int textIndent;
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
	public int leftPadding;
	public int rightPadding;
	public int topPadding;
	public int bottomPadding;
	public long borderColor;
	public int fontSize;
	public int fontFace;
	public int textDecoration;
	/**
	 * Independent bits: value 2 is tracked by presence bit 6 and value 4 by bit 12, and
	 * mergeFields copies each bit on its own.
	 */
	public int fontStyle;
	public int smallCaps;
	public long textColor;
	public long backgroundColor = 0xffffff;
	public int lineHeight;
	public int textAlign;
	public int leftBorder;
	public int rightBorder;
	public int topBorder;
	public int bottomBorder;
	public int verticalAlign;
	public int listStyle;
	public int direction;
	public int marginFlags;
	public int imageWidth;
	public int imageHeight;

	public Format() {
		reset();
	}
	/**
	 * Clears every presence bit and restores base values so one object can be refilled for each
	 * parsed entry.
	 */
	public void reset() {
		presentFlags = 0;
		verticalAlign = 0;
		textDecoration = 0;
		fontSize = 2;
		fontStyle = 0;
		fontFace = 0;
		smallCaps = 0;
		textColor = 0;
		backgroundColor = 0xffffff;
		textIndent = 0;
		leftMargin = 0;
		rightMargin = 0;
		topMargin = 0;
		bottomMargin = 0;
		leftPadding = 0;
		rightPadding = 0;
		topPadding = 0;
		bottomPadding = 0;
		lineHeight = 0;
		textAlign = -1;
		leftBorder = 0;
		rightBorder = 0;
		topBorder = 0;
		bottomBorder = 0;
		listStyle = 0;
		borderColor = 0;
		direction = 0;
		marginFlags = 0;
	}
	
	/**
	 * Starts from the reset values, then marks bits 0 through 19 present with 0xfffff; font size
	 * becomes 1 rather than the reset value 2.
	 */
	public static Format createDefault() {
		Format result = new Format();
		result.presentFlags = 0xfffff;
		result.textIndent = 0;
		result.leftMargin = 0;
		result.rightMargin = 0;
		result.topMargin = 0;
		result.bottomMargin = 0;
		result.leftPadding = 0;
		result.rightPadding = 0;
		result.topPadding = 0;
		result.bottomPadding = 0;
		result.textAlign = -1;
		result.leftBorder = 0;
		result.rightBorder = 0;
		result.topBorder = 0;
		result.bottomBorder = 0;
		result.fontSize = 1;
		result.fontFace = 0;
		result.fontStyle = 0;
		result.smallCaps = 0;
		result.textDecoration = 0;
		result.verticalAlign = 0;
		result.lineHeight = 0;
		result.listStyle = 0;
		result.direction = 0;
		result.marginFlags = 0;
		
		return result;
	}
	
	/**
	 * For each group in mask, takes fmt's value only when this format lacks the group and fmt has
	 * it, then marks it present, so values set here are never overwritten. Example: with
	 * presentFlags 0x10 and a mask holding bits 4 and 9, fontSize stays and textColor comes from
	 * fmt if fmt has bit 9. Margins, borders, padding, vertical alignment, border and background
	 * colours and image sizes are never merged.
	 */
	public void mergeFields(Format fmt, int mask) {
		if ((mask & (1 << 0)) != 0 && (presentFlags & (1 << 0)) == 0 && (fmt.presentFlags & (1 << 0)) != 0) {
			textIndent = fmt.textIndent;
			presentFlags |= (1 << 0);
		}
		if ((mask & (1 << 2)) != 0 && (presentFlags & (1 << 2)) == 0 && (fmt.presentFlags & (1 << 2)) != 0) {
			textAlign = fmt.textAlign;
			presentFlags |= (1 << 2);
		}
		if ((mask & (1 << 4)) != 0 && (presentFlags & (1 << 4)) == 0 && (fmt.presentFlags & (1 << 4)) != 0) {
			fontSize = fmt.fontSize;
			presentFlags |= (1 << 4);
		}
		if ((mask & (1 << 16)) != 0 && (presentFlags & (1 << 16)) == 0 && (fmt.presentFlags & (1 << 16)) != 0) {
			smallCaps = fmt.smallCaps;
			presentFlags |= (1 << 16);
		}
		if ((mask & (1 << 6)) != 0 && (presentFlags & (1 << 6)) == 0 && (fmt.presentFlags & (1 << 6)) != 0) {
			// Replaces only the value-2 bit: this.fontStyle 4 merged with fmt.fontStyle 2 gives 6.
			fontStyle &= ~2;
			fontStyle |= (fmt.fontStyle & 2);
			presentFlags |= (1 << 6);
		}
		if ((mask & (1 << 12)) != 0 && (presentFlags & (1 << 12)) == 0 && (fmt.presentFlags & (1 << 12)) != 0) {
			fontStyle &= ~4;
			fontStyle |= (fmt.fontStyle & 4);
			presentFlags |= (1 << 12);
		}
		if ((mask & (1 << 7)) != 0 && (presentFlags & (1 << 7)) == 0 && (fmt.presentFlags & (1 << 7)) != 0) {
			fontFace = fmt.fontFace;
			presentFlags |= (1 << 7);
		}
		if ((mask & (1 << 9)) != 0 && (presentFlags & (1 << 9)) == 0 && (fmt.presentFlags & (1 << 9)) != 0) {
			textColor = fmt.textColor;
			presentFlags |= (1 << 9);
		}
		if ((mask & (1 << 11)) != 0 && (presentFlags & (1 << 11)) == 0 && (fmt.presentFlags & (1 << 11)) != 0) {
			lineHeight = fmt.lineHeight;
			presentFlags |= (1 << 11);
		}
		if ((mask & (1 << 13)) != 0 && (presentFlags & (1 << 13)) == 0 && (fmt.presentFlags & (1 << 13)) != 0) {
			textDecoration = fmt.textDecoration;
			presentFlags |= (1 << 13);
		}
		if ((mask & (1 << 17)) != 0 && (presentFlags & (1 << 17)) == 0 && (fmt.presentFlags & (1 << 17)) != 0) {
			direction = fmt.direction;
			presentFlags |= (1 << 17);
		}
		if ((mask & (1 << 15)) != 0 && (presentFlags & (1 << 15)) == 0 && (fmt.presentFlags & (1 << 15)) != 0) {
			listStyle = fmt.listStyle;
			presentFlags |= (1 << 15);
		}
	}
	
	/**
	 * The presence mask is copied too, so the copy reports exactly the groups fmt had.
	 */
	public void copyFrom(Format fmt) {
		fontSize = fmt.fontSize;
		verticalAlign = fmt.verticalAlign;
		textDecoration = fmt.textDecoration;
		fontStyle = fmt.fontStyle;
		fontFace = fmt.fontFace;
		smallCaps = fmt.smallCaps;
		textColor = fmt.textColor;
		backgroundColor = fmt.backgroundColor;
		textIndent = fmt.textIndent;
		leftMargin = fmt.leftMargin;
		rightMargin = fmt.rightMargin;
		topMargin = fmt.topMargin;
		bottomMargin = fmt.bottomMargin;
		leftPadding = fmt.leftPadding;
		rightPadding = fmt.rightPadding;
		topPadding = fmt.topPadding;
		bottomPadding = fmt.bottomPadding;
		lineHeight = fmt.lineHeight;
		textAlign = fmt.textAlign;
		leftBorder = fmt.leftBorder;
		rightBorder = fmt.rightBorder;
		topBorder = fmt.topBorder;
		bottomBorder = fmt.bottomBorder;
		borderColor = fmt.borderColor;
		listStyle = fmt.listStyle;
		direction = fmt.direction;
		imageWidth = fmt.imageWidth;
		imageHeight = fmt.imageHeight;
		presentFlags = fmt.presentFlags;
	}
}
