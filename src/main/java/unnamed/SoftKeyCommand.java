/*
 * Screen command that also knows its pixel width and its alignment in the owning MenuCanvas's
 * bottom bar, and can test whether a touch point falls on it.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

public final class SoftKeyCommand extends Command {
	public int alignment;
	public int width;
	public int padding;
	public boolean highlighted;
	private final MenuCanvas owner;

	static {
		MultiME.classLoaded("cg");
	}
	
	public SoftKeyCommand(final MenuCanvas canvas, final String label,
						  final int alignment) {
		this(canvas, label, Command.SCREEN, alignment);
	}
  
	public SoftKeyCommand(final MenuCanvas canvas, final String label,
						  final int commandType, final int alignment) {
		super(label, commandType, 1);
		owner = canvas;
		padding = 2;
		highlighted = false;
		this.alignment = alignment;
		// Width is the measured label plus padding on both sides, so a 30-pixel label gives 34.
		width = Strings.measure(MenuCanvas.menuFont, label, true) + padding * 2;
		Strings.prepare(MenuCanvas.menuFont, true);
	}

	public final boolean hitTest(final int x, final int y) {
		final int barTop = owner.getHeight() - owner.barHeight;
		int left;
		if (owner.current != null && this != MenuCanvas.emptyCommand) {
			left = 0;
		} else {
			return false;
		}
		// Alignment 2 puts the command at the right edge and any other value at the left; with
		// width 40 on a 240-wide canvas, left is 200 and x must be 201 to 239.
		if (alignment != 1) {
			if (alignment == 2) {
				left = owner.getWidth() - width;
			}
		}
		if (x <= left || x >= left + width || y <= barTop ||
			y >= barTop + owner.barHeight) return false;
		return true;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cg");
	}

	public static void staticSuperCleaningRoutine() {}
}
