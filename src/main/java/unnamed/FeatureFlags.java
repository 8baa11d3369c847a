package unnamed;

import java.util.Hashtable;

import multime.MultiME;

/**
 * Numbered settings of the login, 0 until set: 144 keyed login, 139 pause before the
 * reconnect, 88 full capabilities, 85 list item of the profile, 192 client version.
 */
public final class FeatureFlags {

    private static Hashtable values;

    static {
        MultiME.classLoaded("m");
        values = new Hashtable();
    }

    public static boolean isEnabled(int id) {
        return getLong(id) != 0;
    }

    public static int getValue(int id) {
        return (int) getLong(id);
    }

    public static long getLong(int id) {
        Long v = (Long) values.get(new Integer(id));
        return v == null ? 0 : v.longValue();
    }

    public static void setValue(int id, int value) {
        values.put(new Integer(id), new Long(value));
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("m");
        values = new Hashtable();
    }

    public static void staticSuperCleaningRoutine() {}

}
