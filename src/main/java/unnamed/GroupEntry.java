/*
 * Holds one contact-list group as its id and name, both fixed by the constructor and kept in
 * public fields.
 */
package unnamed;

import multime.MultiME;

/**
 * A group of the contact list.
 */
public class GroupEntry extends Member {

    public int groupId;
    public String name;

    static {
        MultiME.classLoaded("k");
    }

    public GroupEntry(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {}

}
