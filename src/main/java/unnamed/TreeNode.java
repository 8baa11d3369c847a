/*
 * Tree node holding arbitrary data, an expanded flag and a level, with a child vector created on
 * first insert. Count and index lookups treat a null vector as empty, while getChild and
 * removeChild need it to exist. sortChildren rebuilds the children in a new vector, inserting each
 * one at the position findInsertIndex computes.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class TreeNode {
	public Object data = null;
	public Vector children = null;
	public boolean expanded = false;
	public int level = 0;

	static {
		MultiME.classLoaded("c");
	}

	public TreeNode(final Object data) {
		this.data = data;
	}

	public final void clearChildren() {
		if (children != null) children.removeAllElements();
	}

	public final int getChildCount() {
		if (children == null) return 0;
		else return children.size();
	}
	
	public final TreeNode getChild(final int index) {
		return (TreeNode)children.elementAt(index);
	}
	
	public final TreeNode addChild(final TreeNode newNode) {
		if (children == null) children = new Vector();
		children.addElement(newNode);
		return newNode;
	}
	
	public final void insertChild(final TreeNode newNode, final int childIndex) {
		if (children == null) children = new Vector();
		children.insertElementAt(newNode, childIndex);
	}
	
	public final void removeChild(final int childIndex) {
		children.removeElementAt(childIndex);
	}
	
	public final int indexOfChild(final TreeNode node) {
		if (children == null) return -1;
		for (int i = 0, n = getChildCount(); i < n; i++)
			if (getChild(i) == node) return i;
		return -1;
	}
	
	// Binary search for the position that keeps the vector ordered after inserting newNode.
    private static int findInsertIndex
	(final Vector vector, final TreeNode newNode,
	 final NodeComparator comparator) {
        int n;
        if ((n = vector.size()) == 0) return 0;
        int low = 0;
        int high = n - 1;
		int lowCmp = NodeComparator.compare(newNode, (TreeNode)vector.elementAt(0));
		int highCmp = NodeComparator.compare(newNode, (TreeNode)vector.elementAt(high));
		// These early returns handle the out-of-range cases, so the search runs only when newNode
		// falls between the first and last element.
		if (lowCmp < 0) return 0;
		if (highCmp > 0) return n;
        // Narrows low and high until they are adjacent, keeping newNode between them; if compare
        // is negative when its first node sorts first, inserting 4 into 1,3,5 sets low to 1 and
        // returns high, 2.
        do {
            n = (low + high) / 2;
			int cmp;
            if (((cmp = NodeComparator.compare(newNode, (TreeNode)vector.elementAt(n))) <= 0 &&
                 highCmp >= 0) || (cmp >= 0 && highCmp <= 0)) {
                low = n;
                lowCmp = cmp;
            } else {
                high = n;
                highCmp = cmp;
            }
        } while ((high - low) > 1);
		if (lowCmp < 0) return low;
        return high;
    }

    public final void sortChildren(final NodeComparator comparator) {
		final Vector sorted = new Vector();
		if (children == null) return;
		for (int i = 0, length = children.size(); i < length;
			 i++) {
			final TreeNode newNode = (TreeNode)children.elementAt(i);
			// Each child goes into the already sorted prefix, an insertion sort with one binary
			// search per child.
			sorted.insertElementAt(newNode, findInsertIndex(sorted, newNode, comparator));
		}
		children = sorted;
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("c");
	}

	public static void staticSuperCleaningRoutine() {}
}
