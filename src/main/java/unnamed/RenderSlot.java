/*
 * Holds one colour pair's drawing state for FontRenderer: the two colours, their 8-entry palette,
 * and per-row caches of images and of pixels with ready flags; every field starts null or zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RenderSlot {
    public int foreground;
    public int background;
    public int palette[];
    public Image images[];
    public Object pixelCache[];
    public boolean glyphReady[];

	static {
		MultiME.classLoaded("cs");
	}

	private RenderSlot() {
	}

	public RenderSlot(LoaderStub tag) {
		this();
	}

	public static void staticClinitSuperClone() {
	    MultiME.classLoaded("cs");
	}

	public static void staticSuperCleaningRoutine(){
	}
}
