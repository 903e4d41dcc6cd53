/*
 * A drawer separator entry holding a title and id, always typed TYPE_HEADER.
 */
package com.fenlerel.msdict.viewer;

public class HeaderItem implements DrawerItem {
	
	String title;
	int id;
	
	public HeaderItem(String title, int id) {
		this.title = title;
		this.id = id;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public int getId() {
		return id;
	}

	@Override
	public ItemType getType() {
		return ItemType.TYPE_HEADER;
	}
}
