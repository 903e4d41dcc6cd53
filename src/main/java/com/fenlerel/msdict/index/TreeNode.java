/*
 * Keeps a mutable tree of titled nodes in which a null value marks a group and a non-null value
 * marks a leaf entry. Children sit in a lazily created list, and each child holds a weak reference
 * back to its parent. addTitle puts a new group first, while addEntry and appendChild place a leaf
 * right after the leading run of groups. All four sort methods put groups before leaves, and
 * findNode and indexOfValue search the subtree depth-first by value.
 */
package com.fenlerel.msdict.index;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TreeNode {
	private boolean selected;
	private String title;
	private String value;
	/**
	 * Set by addChild at insertion time and read only by the position sorts.
	 */
	private int position;

	private ArrayList<TreeNode> children = null;

	/**
	 * Weak, so a child does not keep its parent alive; getParent gives null when it is unset or
	 * the parent has been collected.
	 */
	private WeakReference<TreeNode> parentRef = null;

	/**
	 * Builds a deep copy through copy() rather than Object.clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * A capacity of 0 or less leaves children null until the first addChild.
	 */
	public TreeNode(String title, String value, int capacity) {
		this.title = title;
		this.value = value;

		if (capacity > 0) {
			this.children = new ArrayList<TreeNode>(capacity);
		}

	}

	/**
	 * Copies title, value and the whole subtree; selected is not carried over, positions are
	 * reassigned by addChild, and the top copy has no parent.
	 */
	public TreeNode copy() {
		TreeNode copy = new TreeNode(getTitle(), getValue(), getChildCount());
		if(this.children != null) {
			for(TreeNode tn : this.children) {
				copy.addChild(tn.copy(), -1);
			}
		}
		return copy;
	}

	public final String getTitle() {
		return title;
	}

	public final String getValue() {
		return value;
	}

	public final int getChildCount() {
		return children != null ? children.size() : 0;
	}

	public boolean isSelected() {
		return selected;
	}

	public final TreeNode getParent() {
		if (parentRef == null) {
			return null;
		}

		return parentRef.get();
	}

	/**
	 * Precondition: i is below getChildCount(); a node that never had children has a null list.
	 */
	public TreeNode getChild(int i) {
		return children.get(i);
	}

	private void ensureChildren() {
		if (children == null) {
			children = new ArrayList<TreeNode>(1);
		}
	}

	public void addChild(TreeNode tn, int i) {
		ensureChildren();
		if (i < 0) {
			children.add(tn);
		} else {
			children.add(i, tn);
		}
		// Uses the new size minus one whatever the index, e.g. inserting at 0 into three children
		// gives position 3.
		tn.setPosition(children.size()-1);
		tn.parentRef = new WeakReference<TreeNode>(this);
	}

	public void addTitle(String title) {
		addChild(new TreeNode(title, null, 0), 0);
	}

	/**
	 * Example: children [groupA, groupB, leafX] give i = 2, so the new leaf goes before leafX;
	 * with only groups i equals the size and the leaf is appended.
	 */
	public void addEntry(String title, String entry) {
		TreeNode tn = new TreeNode(title, entry, 0);
		int childIndex = -1;
		if (children != null) {
			int i = 0;
			while (i < children.size() && children.get(i).value == null)
				i++;

			childIndex = (i != children.size()) ? i : -1;
		}

		addChild(tn, childIndex);
	}

	public boolean isGroup() {
		return value == null;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Precondition: a live parent link; TreeNode does not override equals, so removal is by
	 * identity.
	 */
	public void removeFromParent() {

		getParent().children.remove(this);
	}

	public void removeChild(int index) {
		children.remove(index);
	}

	public void clearChildren() {
		if (children != null)
			children.clear();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void sortByTitleAsc() {
		if (children != null) {

			// Raw comparator: groups first, then titles compared after lowercasing in the default
			// locale.
			Collections.sort(children, new Comparator() {

				public int compare(Object object1, Object object2) {
					return compareNodes((TreeNode) object1, (TreeNode) object2);
				}

				public int compareNodes(TreeNode node1, TreeNode node2) {
					if (node1.isGroup() && !node2.isGroup())
						return -1;
					else if (!node1.isGroup() && node2.isGroup())
						return 1;

					// An empty or null title sorts as the lowest title.
					if (!TextUtils.isEmpty(node1.title)
							&& !TextUtils.isEmpty(node2.title))
						return node1.title.toLowerCase().compareTo(
								node2.title.toLowerCase());
					else
						return Boolean.compare(TextUtils.isEmpty(node2.title), TextUtils.isEmpty(node1.title));
				}
			});
		}
	}

	public void sortByTitleDesc() {
		if (children != null) {
			Collections.sort(children, new Comparator() {

				public int compare(Object object1, Object object2) {
					return compareNodes((TreeNode) object1, (TreeNode) object2);
				}

				public int compareNodes(TreeNode node1, TreeNode node2) {
					if (node1.isGroup() && !node2.isGroup())
						return -1;
					else if (!node1.isGroup() && node2.isGroup())
						return 1;

					// Unlike the ascending sort, an empty title here sorts after non-empty ones of
					// the same kind.
					if (!TextUtils.isEmpty(node1.title)
							&& !TextUtils.isEmpty(node2.title))
						return -node1.title.toLowerCase().compareTo(
								node2.title.toLowerCase());
					else
						return Boolean.compare(TextUtils.isEmpty(node1.title), TextUtils.isEmpty(node2.title));
				}
			});
		}
	}

	public void sortByPositionAsc() {
		if (children != null) {

			Collections.sort(children, new Comparator() {

				public int compare(Object object1, Object object2) {
					return compareNodes((TreeNode) object1, (TreeNode) object2);
				}

				public int compareNodes(TreeNode node1, TreeNode node2) {
					if (node1.isGroup() && !node2.isGroup())
						return -1;
					else if (!node1.isGroup() && node2.isGroup())
						return 1;

					// Collections.sort is stable, so nodes with equal positions keep their current
					// order.
					return node1.position - node2.position;
				}
			});
		}
	}

	public void sortByPositionDesc() {
		if (children != null) {
			Collections.sort(children, new Comparator() {

				public int compare(Object object1, Object object2) {
					return compareNodes((TreeNode) object1, (TreeNode) object2);
				}

				public int compareNodes(TreeNode node1, TreeNode node2) {
					if (node1.isGroup() && !node2.isGroup())
						return -1;
					else if (!node1.isGroup() && node2.isGroup())
						return 1;

					return node2.position - node1.position;
				}
			});
		}
	}

	/**
	 * Returns the child only if it is a group; a leaf at that index gives null.
	 */
	public TreeNode getGroupChild(int position) {
		TreeNode child = children.get(position);
		if (child.value != null) {
			return null;
		}

		return child;
	}

	public String getTitleAt(int childNo) {
		return children.get(childNo).title;
	}

	public String getValueAt(int childNo) {
		return children.get(childNo).value;
	}

	/**
	 * Moves this node from its current parent into tn and returns the index used. Precondition:
	 * the node has a parent.
	 */
	public int appendChild(TreeNode tn) {

		// remove from old tree
		TreeNode old = getParent();

		old.removeChild(indexInParent());

		// insert in new tree

		int insertPos = 0;
		int i;

		// Stops at the first leaf, e.g. children [g, g, leaf] give insertPos 2, or the child count
		// if all are groups.
		for (i = 0; i < tn.getChildCount(); i++) {
			if (tn.getGroupChild(i) == null)
				break;
		}
		insertPos = i;

		tn.addChild(this, insertPos);

		return insertPos;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Compares by identity, so repeated titles or values do not confuse it; -1 when there is no
	 * parent link or the node is not among the parent's children.
	 */
	public int indexInParent() {
		if (parentRef == null)
			return -1;

		for (int i = 0; i < getParent().getChildCount(); i++) {
			if (getParent().getChild(i) == this)
				return i;
		}

		return -1;
	}

	/**
	 * Counts direct children that are not groups; deeper levels are not visited.
	 */
	public int countLeaves() {
		int leaves = getChildCount();

		for (int i = leaves - 1; i >= 0; i--) {
			if (getGroupChild(i) != null)
				leaves--;
		}

		return leaves;
	}

	/**
	 * nth is 1-based; children with an empty value and groups (null value) are skipped.
	 */
	public TreeNode getNthLeaf(int nth) {
		int seen = 0;
		for (int i = 0; i < getChildCount(); i++) {
			TreeNode child = getChild(i);
			String value = child.getValue();
			if (!TextUtils.isEmpty(value)) {
				seen++;
			}

			if (seen == nth) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Pre-order: this node is tested before its children, so the shallowest first match wins;
	 * value must be non-null once any visited node has a value.
	 */
	public TreeNode findNode(String value) {
		if (getValue() != null) {
			if (value.equals(getValue()))
				return this;
		}

		for (int i = 0, count = getChildCount(); i < count; i++) {
			TreeNode child = getChild(i);
			TreeNode childResult = child.findNode(value);
			if (childResult != null)
				return childResult;
		}

		return null;
	}

	/**
	 * Gives the index of the direct child whose subtree holds value, e.g. a match two levels down
	 * under child 1 gives 1; null gives -1.
	 */
	public int indexOfValue(String value) {
		if (value != null) {
			for (int i = 0, count = getChildCount(); i < count; i++) {
				if (getChild(i).findNode(value) != null)
					return i;
			}
		}

		return -1;
	}
}
