/*
 * A drawer row holding a title and id, always typed TYPE_ITEM.
 */
package com.fenlerel.msdict.viewer;

public class DrawerMenuItem implements DrawerItem {
	
	String title;
	int extra;
	int id;
	
	public DrawerMenuItem(String title, int extra, int id) {
		this.title = title;
		this.extra = extra;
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
		return ItemType.TYPE_ITEM;
	}
}
