package com.fenlerel.msdict.viewer;

/**
 * A row of the navigation drawer: a separator header or a clickable entry with an id.
 */
public interface DrawerItem {

	enum ItemType {
		TYPE_HEADER,
		TYPE_ITEM
	}

	String getTitle();

	int getId();

	/**
	 * Tells a header from an entry; only an entry is clicked and acted on by its id.
	 */
	ItemType getType();
}
