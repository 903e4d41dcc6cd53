package com.fenlerel.format;

public class Format {
	public int presentFlags;
	public int width;
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
	public int borderRight;
	public int borderTop;
	public int borderLeft;
	public int borderBottom;
	public long tabWidth;
	public int alignment;
	public int indentLevel;
	public int lineFlags;
	public int styleBits;
	public int colorIndex;
	public long rowHeight;
	public long backgroundColor = 0xffffff;
	public int span;
	public int charIndex;
	public int leftPadding;
	public int rightPadding;
	public int topPadding;
	public int bottomPadding;
	public int indent;
	public int borderStyle;
	public int lineSpacing;
	public int marginFlags;
	public int fillMode;
	public int heightRule;

	public Format() {
		reset();
	}
	public void reset() {
		presentFlags = 0;
		indent = 0;
		lineFlags = 0;
		alignment = 2;
		styleBits = 0;
		indentLevel = 0;
		colorIndex = 0;
		rowHeight = 0;
		backgroundColor = 0xffffff;
		width = 0;
		leftMargin = 0;
		rightMargin = 0;
		topMargin = 0;
		bottomMargin = 0;
		borderRight = 0;
		borderTop = 0;
		borderLeft = 0;
		borderBottom = 0;
		span = 0;
		charIndex = -1;
		leftPadding = 0;
		rightPadding = 0;
		topPadding = 0;
		bottomPadding = 0;
		borderStyle = 0;
		tabWidth = 0;
		lineSpacing = 0;
		marginFlags = 0;
	}
	
	public static Format createDefault() {
		Format result = new Format();
		result.presentFlags = 0xfffff;
		result.width = 0;
		result.leftMargin = 0;
		result.rightMargin = 0;
		result.topMargin = 0;
		result.bottomMargin = 0;
		result.borderRight = 0;
		result.borderTop = 0;
		result.borderLeft = 0;
		result.borderBottom = 0;
		result.charIndex = -1;
		result.leftPadding = 0;
		result.rightPadding = 0;
		result.topPadding = 0;
		result.bottomPadding = 0;
		result.alignment = 1;
		result.indentLevel = 0;
		result.styleBits = 0;
		result.colorIndex = 0;
		result.lineFlags = 0;
		result.indent = 0;
		result.span = 0;
		result.borderStyle = 0;
		result.lineSpacing = 0;
		result.marginFlags = 0;
		
		return result;
	}
	
	public void mergeFields(Format fmt, int mask) {
		if ((mask & (1 << 0)) != 0 && (presentFlags & (1 << 0)) == 0 && (fmt.presentFlags & (1 << 0)) != 0) {
			width = fmt.width;
			presentFlags |= (1 << 0);
		}
		if ((mask & (1 << 2)) != 0 && (presentFlags & (1 << 2)) == 0 && (fmt.presentFlags & (1 << 2)) != 0) {
			charIndex = fmt.charIndex;
			presentFlags |= (1 << 2);
		}
		if ((mask & (1 << 4)) != 0 && (presentFlags & (1 << 4)) == 0 && (fmt.presentFlags & (1 << 4)) != 0) {
			alignment = fmt.alignment;
			presentFlags |= (1 << 4);
		}
		if ((mask & (1 << 16)) != 0 && (presentFlags & (1 << 16)) == 0 && (fmt.presentFlags & (1 << 16)) != 0) {
			colorIndex = fmt.colorIndex;
			presentFlags |= (1 << 16);
		}
		if ((mask & (1 << 6)) != 0 && (presentFlags & (1 << 6)) == 0 && (fmt.presentFlags & (1 << 6)) != 0) {
			styleBits &= ~2;
			styleBits |= (fmt.styleBits & 2);
			presentFlags |= (1 << 6);
		}
		if ((mask & (1 << 12)) != 0 && (presentFlags & (1 << 12)) == 0 && (fmt.presentFlags & (1 << 12)) != 0) {
			styleBits &= ~4;
			styleBits |= (fmt.styleBits & 4);
			presentFlags |= (1 << 12);
		}
		if ((mask & (1 << 7)) != 0 && (presentFlags & (1 << 7)) == 0 && (fmt.presentFlags & (1 << 7)) != 0) {
			indentLevel = fmt.indentLevel;
			presentFlags |= (1 << 7);
		}
		if ((mask & (1 << 9)) != 0 && (presentFlags & (1 << 9)) == 0 && (fmt.presentFlags & (1 << 9)) != 0) {
			rowHeight = fmt.rowHeight;
			presentFlags |= (1 << 9);
		}
		if ((mask & (1 << 11)) != 0 && (presentFlags & (1 << 11)) == 0 && (fmt.presentFlags & (1 << 11)) != 0) {
			span = fmt.span;
			presentFlags |= (1 << 11);
		}
		if ((mask & (1 << 13)) != 0 && (presentFlags & (1 << 13)) == 0 && (fmt.presentFlags & (1 << 13)) != 0) {
			lineFlags = fmt.lineFlags;
			presentFlags |= (1 << 13);
		}
		if ((mask & (1 << 17)) != 0 && (presentFlags & (1 << 17)) == 0 && (fmt.presentFlags & (1 << 17)) != 0) {
			lineSpacing = fmt.lineSpacing;
			presentFlags |= (1 << 17);
		}
		if ((mask & (1 << 15)) != 0 && (presentFlags & (1 << 15)) == 0 && (fmt.presentFlags & (1 << 15)) != 0) {
			borderStyle = fmt.borderStyle;
			presentFlags |= (1 << 15);
		}
	}
	
	public void copyFrom(Format fmt) {
		alignment = fmt.alignment;
		indent = fmt.indent;
		lineFlags = fmt.lineFlags;
		styleBits = fmt.styleBits;
		indentLevel = fmt.indentLevel;
		colorIndex = fmt.colorIndex;
		rowHeight = fmt.rowHeight;
		backgroundColor = fmt.backgroundColor;
		width = fmt.width;
		leftMargin = fmt.leftMargin;
		rightMargin = fmt.rightMargin;
		topMargin = fmt.topMargin;
		bottomMargin = fmt.bottomMargin;
		borderRight = fmt.borderRight;
		borderTop = fmt.borderTop;
		borderLeft = fmt.borderLeft;
		borderBottom = fmt.borderBottom;
		span = fmt.span;
		charIndex = fmt.charIndex;
		leftPadding = fmt.leftPadding;
		rightPadding = fmt.rightPadding;
		topPadding = fmt.topPadding;
		bottomPadding = fmt.bottomPadding;
		tabWidth = fmt.tabWidth;
		borderStyle = fmt.borderStyle;
		lineSpacing = fmt.lineSpacing;
		fillMode = fmt.fillMode;
		heightRule = fmt.heightRule;
		presentFlags = fmt.presentFlags;
	}
}
