package unnamed;

import multime.MultiME;

/**
 * Chooses records for EntryTable.select. matchFlags sees the flags word only: 1 skips the
 * record, 2 takes it, 0 asks matchEntry with the loaded entry, which takes it on 2.
 */
abstract class Filter {

	abstract int matchFlags(int flags);

	abstract int matchEntry(StoreEntry entry);

	static {
		MultiME.classLoaded("Filter");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("Filter");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
