package unnamed;

import multime.MultiME;

/**
 * The options of a page's selection control, in pages of at most 50 for SelectableList.
 */
public final class SelectionModel {
	public String[][] labels;
	public boolean[][] selected;
	public int page;
	public boolean multiple;
	public int itemCount;

	static {
		MultiME.classLoaded("by");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("by");
	}

	public static void staticSuperCleaningRoutine() {}
}
