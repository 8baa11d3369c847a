/*
 * LCDUI list that rebuilds its items from the current page of a SelectionModel whenever refresh is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.List;

import multime.MultiME;

public final class SelectableList extends List {
	public SelectionModel model;

	static {
		MultiME.classLoaded("bz");
	}

	public SelectableList(final String title, final int listType, final SelectionModel model) {
		super(title, listType);
		this.model = model;
	}

	public final void refresh() {
		if ((model != null) && (model.labels != null)) {
			for (int k = size() - 1; k >= 0; k--) delete(k);
			final int numOfItems = model.selected[model.page].length;
			for (int i = 0; i < numOfItems; i++) {
				final String l;
				// Null labels are skipped, so list positions can differ from model indices; y is
				// the position just appended.
				if ((l = model.labels[model.page][i]) != null) {
					final int y = append(l, null);
					if (model.multiple || model.selected[model.page][i])
						setSelectedIndex(y, model.selected[model.page][i]);
				}
			}
			// Single-choice lists of over 50 items get one extra trailing entry made of string 170
			// and an ellipsis.
			if ((!model.multiple) && (model.itemCount > 50))
				append(new StringBuffer().append(Strings.getString(170))
						.append("...").toString(), null);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bz");
	}

	public static void staticSuperCleaningRoutine() {}
}
