/*
 * Pairs an LCDUI font from face, style and size with a height the caller supplies; the no-argument
 * form leaves font null and height zero.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import multime.MultiME;

public final class FontSpec
{
	public Font font = null;

	public int height = 0;

	static
	{
		MultiME.classLoaded("cf");
	}

	public FontSpec()
	{
	}

	public FontSpec(final int face, final int style, final int size, final int height)
	{
		font = Font.getFont(face, style, size);
		this.height = height;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("cf");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
