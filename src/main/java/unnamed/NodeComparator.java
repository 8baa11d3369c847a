/*
 * Sorts contact-tree nodes: compare looks at each node's kind first, so a group and a contact are
 * never compared by name, and only two nodes of the same kind reach the lowercased names that name
 * supplies.
 */
package unnamed;

import multime.MultiME;

/**
 * The order of the contact tree: groups before contacts, each by shown name ignoring case.
 */
public final class NodeComparator {

    static {
        MultiME.classLoaded("F");
    }

    public static int compare(TreeNode a, TreeNode b) {
        boolean ga = a.data instanceof GroupEntry;
        boolean gb = b.data instanceof GroupEntry;
        if (ga != gb) {
            return ga ? -1 : 1;
        }
        return name(a).toLowerCase().compareTo(name(b).toLowerCase());
    }

    /**
     * Any node whose data is not a GroupEntry must hold a Display, whose text 1 is its shown name.
     */
    private static String name(TreeNode n) {
        return n.data instanceof GroupEntry ? ((GroupEntry) n.data).name
                : ((Display) n.data).getText(1);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("F");
    }

    public static void staticSuperCleaningRoutine() {}

}
