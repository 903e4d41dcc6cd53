/*
 * Walks text positions across a chain of nodes from TextRuns.nextNode, skipping nodes with no
 * content; start resets both the position and the running total.
 */
package com.fenlerel.text.layout;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.TextRuns;

public class RunIterator {
	HtmlNode currentRun;
	HtmlNode runsEnd;
	int offset;
	int totalAdvanced;
	
	public boolean start(HtmlNode start, HtmlNode runsEnd) {
		this.runsEnd = runsEnd;
		currentRun = start;
		offset = 0;
		totalAdvanced = 0;
		
		for (; currentRun != null && currentRun.getContentLength() == 0;)
			currentRun = TextRuns.nextNode(currentRun, runsEnd);
		
		return currentRun != null;
	}
	
	/**
	 * Example: with node lengths 3 then 5 and offset 1, advance(4) takes 2 to finish the first
	 * node and 2 into the next, leaving offset 2. It returns less than length only if the chain
	 * runs out.
	 */
	public int advance(int length) {
		int moved = 0;
		
		while (moved < length && currentRun != null) {
			int skip = currentRun.getContentLength() - offset;
			if (skip <= length - moved) {
				moved += currentRun.getContentLength() - offset;
				offset = 0;
				
				do {
					currentRun = TextRuns.nextNode(currentRun, runsEnd);
				} while (currentRun != null && currentRun.getContentLength() == 0);
			} else {
				offset += length - moved;
				moved = length;
			}
		}
		
		totalAdvanced += moved;
		return moved;
	}
	
	public HtmlNode getCurrentRun() {
		return currentRun;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getTotalAdvanced() {
		return totalAdvanced;
	}
}
