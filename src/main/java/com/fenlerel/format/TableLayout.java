/*
 * Lays out an HTML table as a grid of its row and cell children. The constructor counts rows and
 * columns and, when any cell spans, maps each grid slot to the source row and cell ordinal that
 * owns it; getChildAt uses that map to find a slot's layout box. layoutGrid lays out columns, then
 * rows, and when the columns overflow the content width it shrinks the table through the
 * renderer's scale, which is reapplied around hitTest, getPointAt and draw.
 */
package com.fenlerel.format;

import android.graphics.Point;

import com.fenlerel.LongRef;
import com.fenlerel.debug.DebugLog;

public class TableLayout extends LayoutBox {
	
	TableLayout(HtmlNode elt) {
		super(elt);
		buildGrid();
	}

	public static TableLayout create(HtmlNode table) {
		return new TableLayout(table);
	}
	
	// Counts rows and columns; builds a cell map only when spans are present.
	// Tag type 5 is a table row, 6 a table cell; attribute 6 is the row span,
	// 5 the column span.
	void buildGrid() {
		rowCount = 0;
		colCount = 0;
		for (HtmlNode child = getElement().getFirstChild(); child != null; child = child
				.getNextSibling())
			if (child.getType() == 5)
				++rowCount;
		// colNums[r] counts the columns row r needs, including slots held by row-spanning cells
		// from above.
		int[] colNums = new int[rowCount];
		for (int i = 0; i < rowCount; ++i)
			colNums[i] = 0;
		int rowNum = 0;
		boolean complex = false;
		HtmlNode row = getElement().getFirstChild();
		while (row != null) {
			if (row.getType() == 5) {
				for (HtmlNode cell = row.getFirstChild(); cell != null; cell = cell
						.getNextSibling()) {
					if (cell.getType() == 6) {
						int rowSpan = parseIntOrDefault(cell
								.getAttribute(6));
						// With 3 rows, a span of 5 in row 0 becomes 3 and adds one column to rows
						// 1 and 2.
						if (rowSpan > rowCount - rowNum)
							rowSpan = rowCount - rowNum;
						for (int i = 1; i < rowSpan; ++i)
							++colNums[rowNum + i];
						int colSpan = Math.min(parseIntOrDefault(cell
								.getAttribute(5)), MAX_COL_SPAN);
						colNums[rowNum] += colSpan;
						if (colSpan > 1 || rowSpan > 1)
							complex = true;
					}
				}
				if (colCount < colNums[rowNum])
					colCount = colNums[rowNum];
				++rowNum;
			}
			row = row.getNextSibling();
		}
		// Without a map, getChildAt treats a column index as a cell ordinal within the row.
		if (complex) {
			cells = new Cell[rowCount * colCount];
			assignCells();
		}
	}
	
	void assignCells() {
		// Every slot starts owned by the sentinel row rowCount and column colCount; each cell then
		// claims its slots with its source row and ordinal.
		for (int rowNum = 0; rowNum < rowCount; ++rowNum) {
			for (int colNum = 0; colNum < colCount; ++colNum) {
				Cell c = new Cell();
				cells[rowNum * colCount + colNum] = c;
				c.row = rowCount;
				c.column = colCount;
			}
		}
		int rowNum = 0;
		HtmlNode row = getElement().getFirstChild();
		while (row != null) {
			if (row.getType() == 5) {
				DebugLog.check(rowNum < rowCount);
				int cellCount = 0;
				int colNum = 0;
				HtmlNode cell = row.getFirstChild();
				while (cell != null) {
					if (cell.getType() == 6) {
						DebugLog.check(cellCount < colCount);
						// Skips slots already claimed by a row span from above.
						while (cells[rowNum * colCount + colNum].column < colCount) {
							++colNum;
							assert colNum < colCount;
						}
						int rowSpan = parseIntOrDefault(cell
								.getAttribute(6));
						if (rowSpan > rowCount - rowNum)
							rowSpan = rowCount - rowNum;
						int colSpan = Math.min(parseIntOrDefault(cell
								.getAttribute(5)), MAX_COL_SPAN);
						for (int cc = 0; cc < colSpan && colNum + cc < colCount; ++cc) {
							DebugLog.check(cells[rowNum * colCount + colNum + cc].column == colCount);
							for (int rs = 0; rs < rowSpan; ++rs) {
								int index = (rowNum + rs) * colCount + colNum
										+ cc;
								if (index < cells.length) {
									cells[index].column = cellCount;
									cells[index].row = rowNum;
								}
							}
						}
						colNum += colSpan;
						++cellCount;
					}
					cell = cell.getNextSibling();
				}
				++rowNum;
			}
			row = row.getNextSibling();
		}
	}

	/**
	 * Null or any non-digit yields 1, and a value past Integer.MAX_VALUE is capped there; "12"
	 * gives 12, "3x" gives 1.
	 */
	static int parseIntOrDefault(String attr) {
		if (attr == null)
			return 1;
		int num = 0;
		int length = attr.length();
		for (int i = 0; i < length; ++i) {
			int ch = (int) attr.charAt(i) - (int) '0';
			if (ch < 0 || ch > 9)
				return 1;
			if (num > (Integer.MAX_VALUE - ch) / 10)
				return Integer.MAX_VALUE;
			num = num * 10 + ch;
		}
		return num;
	}
	
	/**
	 * Maps the slot to its owner's row and ordinal, returning null for unowned slots, then walks
	 * the layout children to the cell with that ordinal among the row's cells.
	 */
	LayoutBox getChildAt(int row, int column) {
		assert row >= 0 && row < rowCount;
		assert row >= 0 && column < colCount;
		if (cells != null) {
			Cell c = cells[row * colCount + column];
			if (c.column >= colCount)
				return null;
			if (c.row >= rowCount)
				return null;
			row = c.row;
			column = c.column;
		}
		HtmlNode rowElt = getElement().getFirstChild();
		while (rowElt != null) {
			if (rowElt.getType() == 5) {
				if (row == 0)
					break;
				--row;
			}
			rowElt = rowElt.getNextSibling();
		}
		if (rowElt == null)
			return null;
		LayoutBox child = getFirstChild();
		while (child != null) {
			HtmlNode elt = child.getElement();
			if (elt != null && elt.getParent() == rowElt
					&& elt.getType() == 6) {
				if (column == 0)
					return child;
				--column;
			}
			child = child.getNextSibling();
		}
		return null;
	}
	
	/**
	 * Skips slots continued from above, so a spanning cell counts only toward its first row.
	 */
	int rowHeight(int row) {
		int height = 0;
		for (int column = 0; column < colCount; ++column) {
			if (isMergedWithAbove(row, column))
				continue;
			LayoutBox child = getChildAt(row, column);
			if (child != null && child.getHeight() > height)
				height = child.getHeight();
		}
		return height;
	}
	
	boolean isMergedWithAbove(int row, int column) {
		if (cells == null)
			return false;
		if (row == 0)
			return false;
		Cell c = cells[row * colCount + column];
		Cell above = cells[(row - 1) * colCount + column];
		if (c.column != above.column)
			return false;
		if (c.row != above.row)
			return false;
		return true;
	}
	
	boolean isMergedWithLeft(int row, int column) {
		if (cells == null)
			return false;
		if (column == 0)
			return false;
		Cell c = cells[row * colCount + column];
		Cell left = cells[row * colCount + column - 1];
		if (c.column != left.column)
			return false;
		if (c.row != left.row)
			return false;
		return true;
	}
	
	/**
	 * A cell spanning columns is laid out once per column: the first sets its origin and each
	 * later one widens it, so columns of 100 and 80 leave it 180 wide.
	 */
	boolean layoutColumn(DocumentRenderer renderer, int column, int left, int width) {
		for (int row = 0; row < rowCount; ++row) {
			LayoutBox child = getChildAt(row, column);
			if (child == null)
				continue;
			int cellWidth;
			if (isMergedWithLeft(row, column)) {
				cellWidth = child.getWidth() + width;
			}
			else {
				child.setOrigin(left, 0);
				cellWidth = width;
			}
			child.setSize(cellWidth, 0);
			if (!child.layout(renderer))
				return false;
		}
		return true;
	}
	
	boolean layoutRow(DocumentRenderer renderer, int row, int top, int height) {
		for (int column = 0; column < colCount; ++column) {
			LayoutBox child = getChildAt(row, column);
			// The first empty slot ends the row.
			if (child == null)
				return true;
			int width = child.getWidth();
			int childHeight = child.getHeight();
			// Spanned rows add their height to the cell's; the first row sets its top and keeps
			// its left.
			if (isMergedWithAbove(row, column)) {
				childHeight += height;
			}
			else {
				child.setOrigin(child.left, top);
				childHeight = height;
			}
			if (!child.layout(renderer)) {
				return false;
			}
			contentLength += child.getContentLength();
			child.setSize(width, childHeight);
		}
		return true;
	}
	
	/**
	 * Each cell's measureWidths overwrites both refs, so they end holding the largest minimum and
	 * preferred widths found; cells continued from the left are skipped.
	 */
	void measureColumn(int column, DocumentRenderer renderer, LongRef minWidth,
			LongRef width) {
		long max = 0;
		long maxWidth = 0;
		for (int i = 0; i < rowCount; ++i) {
			if (isMergedWithLeft(i, column))
				continue;
			LayoutBox child = getChildAt(i, column);
			if (child == null)
				continue;
			child.measureWidths(renderer, minWidth, width);
			if (max < minWidth.value)
				max = minWidth.value;
			if (maxWidth < width.value)
				maxWidth = width.value;
		}
		minWidth.value = max;
		width.value = maxWidth;
	}
	
	@Override
	public boolean layout(DocumentRenderer renderer) {
		scale = 1.0f;
		return layoutGrid(renderer, renderer.canScale());
	}
	
	
	boolean layoutGrid(DocumentRenderer renderer, boolean measure) {
		loadStyle(renderer);
		LayoutBox child = getFirstChild();
		int y = getContentTop();
		int x = getContentLeft();
		int width = getContentWidth();
		contentLength = getElement().getContentLength();

		// First lay out any free-standing boxes.
		// Collect the width of the widest.
		int maxWidth = width;
		int yy = 0;
		while (child != null) {
			if (child.getElement() != null
					&& child.getElement().getType() != 6) {
				assert false;
				child.setOrigin(x, y + yy);
				child.setSize(width, 0);
				if (!child.layout(renderer))
					return false;
				yy += child.getHeight();
				if (maxWidth < child.getWidth())
					maxWidth = child.getWidth();
				contentLength += child.getContentLength();
			}
			child = child.getNextSibling();
		}

		// Lay out grid.
		int gridWidthLimit = width;
		// With more than one column, none exceeds two thirds of the content width, e.g. 300 allows
		// 200.
		if (colCount > 1)
			gridWidthLimit = gridWidthLimit * 2 / 3;

		// Compute column widths.
		int gridX = 0;
		LongRef minWidth = new LongRef();
		LongRef colWidth = new LongRef();
		for (int column = 0; column < colCount; ++column) {
			measureColumn(column, renderer, minWidth, colWidth);
			if (minWidth.value > gridWidthLimit)
				minWidth.value = gridWidthLimit;
			// Preferred width capped at the limit but not below the minimum: minimum 50, preferred
			// 250, limit 200 gives 200.
			long w = gridWidthLimit;
			if (colWidth.value < w)
				w = colWidth.value;
			if (w < minWidth.value)
				w = minWidth.value;
			if (!layoutColumn(renderer, column, x + gridX, (int) w))
				return false;
			gridX += (int) w;
		}

		// Too wide: scale down and lay out again.
		if (measure && gridX > width) {
			float save = renderer.getScale();
			int border = (colCount + 1) * 2 * 3;
			scale = (float) width / (float) (gridX + border);
			renderer.setScale(scale * save);
			setWidth((int) (scale * width));
			if (!layoutGrid(renderer, false))
				return false;
			renderer.setScale(save);
			return true;
		}

		// Lay out rows below the free-standing boxes.
		for (int row = 0; row < rowCount; ++row) {
			int h = rowHeight(row);
			if (!layoutRow(renderer, row, y + yy, h))
				return false;
			yy += h;
		}
		setWidth(gridX);
		setHeight(yy);
		return true;
	}
	
	@Override
	public LayoutBox hitTest(DocumentRenderer renderer, int x, int y,
			HitResult hr, boolean first) {
		// Scale 1 means no shrink; otherwise the table scale multiplies the renderer's for the
		// call and the old value is restored.
		if (scale == 1.0)
			return super.hitTest(renderer, x, y, hr, first);
		float save = renderer.getScale();
		renderer.setScale(scale * save);
		LayoutBox box = super.hitTest(renderer, x, y, hr, first);
		renderer.setScale(save);
		return box;
	}
	
	@Override
	public Point getPointAt(DocumentRenderer renderer, int charPos) {
		if (scale == 1.0)
			return super.getPointAt(renderer, charPos);
		float save = renderer.getScale();
		renderer.setScale(scale * save);
		Point p = super.getPointAt(renderer, charPos);
		renderer.setScale(save);
		return p;
	}
	
	@Override
	public void draw(LayoutRect clip, DocumentRenderer renderer) {
		if (scale == 1.0) {
			super.draw(clip, renderer);
			return;
		}
		float save = renderer.getScale();
		renderer.setScale(scale * save);
		super.draw(clip, renderer);
		renderer.setScale(save);
	}
	
	/**
	 * Slot owner: source row and cell ordinal, or rowCount and colCount while unowned.
	 */
	class Cell {
		int column;
		int row;
	}
	
	// Largest column span allowed by HTML.
	private static final int MAX_COL_SPAN = 1000;

	Cell[] cells;
	float scale = 1.0f;
	int rowCount = 0;
	int colCount = 0;
}
