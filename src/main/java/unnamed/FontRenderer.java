/*
 * Draws text with a bitmap font of 224 glyphs, loaded from a width table and a glyph sheet image
 * for the regular or bold style. The constructor turns the sheet into 3-bit ink levels and lays
 * each glyph into a row of cellHeight pixels by its width. mapToGlyph turns a char into a glyph
 * index. Drawing picks a RenderSlot for the colour pair through selectSlot, whose 8-entry palette
 * maps ink levels to colours, then copies the glyph's part of a whole sheet row, cached in the
 * slot as an Image or as int pixels. The width tables and the row scratch buffer are static and
 * shared by all renderers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

public final class FontRenderer {
    private byte cellHeight;
    private byte letterSpacing;
    private int imageWidth;
    private int imageHeight;
	/**
	 * Width of each glyph in pixels. It is one of the static width tables, so the constructor's
	 * change to glyph 0 lands in the shared array.
	 */
	private byte charAdvance[];
    /**
     * glyphX and glyphY hold each glyph's left x and row on the sheet, set by the constructor's
     * layout pass.
     */
    private byte glyphX[];
    private byte glyphY[];
    /**
     * Ink level 0 to 7 for every sheet pixel, row-major with imageWidth pixels per line.
     */
    private byte alphaMap[];
    /**
     * Number of colour slots, read from the width table; selectSlot uses it as a modulus, so it
     * must be at least 1.
     */
    private int cacheSize;
    private RenderSlot cacheSlots[];
    private int nextSlot;
    private RenderSlot currentSlot;
	private static byte regularWidths[] = null;
	private static byte boldWidths[] = null;
    /**
     * Shared buffer for one sheet row, grown in selectSlot to imageWidth × cellHeight before
     * getGlyphImage fills it.
     */
    private static int scratchPixels[] = null;

    static {
        MultiME.classLoaded("cv");
        regularWidths = null;
        boldWidths = null;
        scratchPixels = null;
    }

    /**
     * Most chars map to their code minus 32, and anything landing at 224 or above becomes the '?'
     * glyph, 31. Char subtraction wraps, so a control char such as '\n' (10) becomes 65514 and
     * also falls to 31. The range 1040 to 1103 is first shifted down by 848 to 192–255, giving
     * glyphs 160–223, and the chars set to 168 and 184 end at 136 and 152. Cases that return
     * directly are already glyph indexes and skip the minus 32.
     */
    private static char mapToGlyph(char ch) {
        char glyphIndex = ch;
        switch (glyphIndex) {
            case '\u0401': glyphIndex = 168; break;
            case '\u0451': glyphIndex = 184; break;
            case '\u08a4': glyphIndex = 63; break;
            // the following map straight to a glyph index
            case '\u2013': return 118;
            case '\u2014': return 119;
            case '\u2018': return 113;
            case '\u2019': return 114;
            case '\u201c': return 115;
            case '\u201d': return 116;
            case '\u2022': return 117;
            case '\u2026': return 101;
            case '\u2020':
            case '\u2021':
            case '\u2015':
            case '\u2016':
            case '\u2017':
            case '\u201a':
            case '\u201b':
            case '\u201e':
            case '\u201f':
            case '\u2023':
            case '\u2024':
            case '\u2025':
                return '?' - 32;
            default:
                if (glyphIndex >= 1040 && glyphIndex <= 1103) // Russian lowercase and uppercase
                    glyphIndex -= 848;
                break;
        }
        glyphIndex -= 32;
        if (glyphIndex >= 224)
            glyphIndex = '?' - 32;
        return glyphIndex;
    }

    /**
     * The end is clamped to the string length, so a length past the end measures to the end; each
     * char adds its width plus letterSpacing.
     */
    private int measureRange(String str, int first, int length) {
        int width = 0;
        int last = first + length;
        if(last > str.length())
            last = str.length();
        for(int i =first; i < last; i++) {
            width += charAdvance[mapToGlyph(str.charAt(i))] + letterSpacing;
        }
        return width;
    }

    public final int measureString(String str) {
        return measureRange(str, 0, str.length());
    }

    /**
     * Unlike measureRange, first + length is not clamped, so the caller must keep it within str.
     */
    public final int measureChars(char[] str, int first, int length) {
        int width = 0;
        int last = first + length;
        for(int i = first; i < last; i++) {
            width += charAdvance[mapToGlyph(str[i])] + letterSpacing;
        }
        return width;
    }

    /**
     * Glyph 0, which a space maps to, draws nothing but still returns its advance. With images,
     * the glyph's rectangle is cut from its row image; otherwise drawRGB starts at offset glyphX
     * in the row's pixels, with imageWidth as scan length. Both draw opaque, so the level-0 colour
     * fills the glyph cell.
     */
    private int drawGlyph(Graphics g, char ch, int x, int y) {
        char glyphIndex;

        if ((glyphIndex = mapToGlyph(ch)) != 0) {
            if (currentSlot.images != null) 
                g.drawRegion(getGlyphImage(glyphY[glyphIndex]), glyphX[glyphIndex], 0, charAdvance[glyphIndex], cellHeight, Sprite.TRANS_NONE, x, y, 0);
            else
                g.drawRGB(getGlyphPixels(glyphY[glyphIndex]), glyphX[glyphIndex], imageWidth, x, y, charAdvance[glyphIndex], cellHeight, false);
        }
        return charAdvance[glyphIndex] + letterSpacing;
    }

    public final void drawChars(Graphics g, char[] str, int first, int length, int x, int y, int foreground) {
        int xpos = x;
        int last = first + length;
        // The Graphics colour becomes the ink at level 7, and the foreground argument fills level
        // 0, the blank sheet pixels.
        selectSlot(g.getColor(), foreground);
        for(int i = first; i < last; i++) {
            xpos += drawGlyph(g, str[i], xpos, y);
        }
    }

    public final void drawString(Graphics g, String str, int x, int y, int anchor, int foreground) {
        drawStringClipped(g, str, x, y, anchor, foreground, Integer.MAX_VALUE, foreground);
    }

    /**
     * clip is an x position. The first glyph whose right edge passes it is drawn, then drawn again
     * with clipColor as the level-0 colour inside a clip area starting at clip, so its part left
     * of clip keeps the first colours. For xpos 45, advance 8 and clip 50, the redraw covers x 50
     * onward. clip then becomes Integer.MAX_VALUE, later glyphs are drawn once in the second
     * colours, and the caller's clip area is restored at the end.
     */
    public final void drawStringClipped(Graphics g, String str, int x, int y, int anchor, int foreground, int clip, int clipColor) {
        int length, clipX, xpos, ypos, clipY;
        // An empty string returns before any slot or clip change.
        if ((length = str.length()) == 0)
            return;
        // HCENTER and RIGHT center or right align by the measured width; BOTTOM moves y up one
        // cell height.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= measureString(str)/2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= measureString(str);
        
        if((anchor & Graphics.BOTTOM) != 0)
            y -= cellHeight;
        xpos = x;
        ypos = y;
        clipX = g.getClipX();
        clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        selectSlot(g.getColor(), foreground);

        for(int i = 0;i < length;++i) {
            int advance = drawGlyph(g, str.charAt(i), xpos, ypos);
            if (xpos + advance > clip) {
                // past the clip position: switch colours and redraw this glyph clipped
                selectSlot(g.getColor(), clipColor);
                int clipLeft = Math.max(clip, clipX);
                // The width clipWidth + clipX - clipLeft keeps the original right edge.
                g.setClip(clipLeft, clipY, clipWidth + clipX - clipLeft, clipHeight);
                clip = Integer.MAX_VALUE;
                --i;
            } else
                xpos += advance;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final short getCellHeight() {
        return cellHeight;
    }

    /**
     * Entry i is, per channel, (background × (8 − i) + foreground × i) >> 3. For a black
     * background and a red foreground of 255, entry 4 has red (0 + 1020) >> 3 = 127. Entries 0 and
     * 7 are the two colours exactly.
     */
    private static int[] buildPalette(int foreground, int background) {
        int[] palette = new int[8];

        int fr = (foreground >> 16) & 0xff;
        int fg = (foreground >> 8) & 0xff;
        int fb = (foreground >> 0) & 0xff;
        int br = (background >> 16) & 0xff;
        int bg = (background >> 8) & 0xff;
        int bb = (background >> 0) & 0xff;

        palette[0] = background;
        for(int i = 1; i < 7; ++i)
            palette[i] = ((br * (8 - i) + fr * i) >> 3) << 16 |
                ((bg * (8 - i) + fg * i) >> 3) << 8 |
                ((bb * (8 - i) + fb * i) >> 3);
        palette[7] = foreground;

        return palette;
    }

    /**
     * The argument is a row index, since callers pass glyphY. The row's cellHeight × imageWidth
     * levels, starting at row × cellHeight × imageWidth in alphaMap, go through the slot palette
     * once, are flagged in glyphReady, and are reused after that.
     */
    private int[] getGlyphPixels(byte glyph) {
        if (currentSlot.glyphReady[glyph] == false) {
            currentSlot.glyphReady[glyph] = true;

            int offs = glyph * cellHeight * imageWidth;
            int count = cellHeight * imageWidth;
            if (currentSlot.pixelCache[glyph] == null) {
                currentSlot.pixelCache[glyph] = new int[ cellHeight * imageWidth ] ;
            }
            int[] cache = (int[])currentSlot.pixelCache[glyph];

            int[] palette = currentSlot.palette;
            for(int i = 0; i < count; ++i) {
                cache[i] = palette[alphaMap[i + offs]];
            }
        }
        return (int[])currentSlot.pixelCache[glyph];
    }

    /**
     * Builds the row image on first use from the shared scratchPixels, which selectSlot sized for
     * one row, and keeps it in the slot until the slot is reassigned.
     */
    private Image getGlyphImage(byte glyph) {
        if (currentSlot.images[glyph] == null) {

            int offs = glyph * cellHeight * imageWidth;
            int count = cellHeight * imageWidth;
        
            for(int i = 0; i < count; ++i) {
                scratchPixels[i] = currentSlot.palette[alphaMap[i + offs]];
            }
            currentSlot.images[glyph] = Image.createRGBImage(scratchPixels, imageWidth, cellHeight, false);
        }
        return currentSlot.images[glyph];
    }

    /**
     * A matching slot is reused; otherwise the next slot in turn is taken. nextSlot advances
     * before use, so the order starts at slot 1: with three slots it runs 1, 2, 0, 1. A taken slot
     * gets a new empty array of 12 row images and a palette for the new colours.
     */
    private void selectSlot(int foreground, int background) {
        if (currentSlot != null && currentSlot.foreground == foreground && currentSlot.background == background)
            return;
        for(int i = 0; i < cacheSize; ++i) {
            if (foreground == cacheSlots[i].foreground && background == cacheSlots[i].background) {
                currentSlot = cacheSlots[i];
                return;
            }
        }
        nextSlot = (nextSlot + 1) % cacheSize;
        currentSlot = cacheSlots[nextSlot];
        currentSlot.images = new Image[12];
        if (scratchPixels == null || scratchPixels.length < imageWidth * cellHeight)
            scratchPixels = new int[ imageWidth * cellHeight ];
        currentSlot.foreground = foreground;
        currentSlot.background = background;
        currentSlot.palette = buildPalette(foreground, background);
    }

    /**
     * Reads cellHeight, letterSpacing, cacheSize and 224 widths from the style's table. An
     * IOException there, or a null image, returns early and leaves the renderer without its sheet
     * data.
     */
    public FontRenderer(boolean isBold) {
        String imageName;

        // Every renderer reads its style's cellHeight, letterSpacing, cacheSize and widths anew, so
        // a later renderer of the same style has them too.
        if (isBold == false) {
            DataInputStream dis = new DataInputStream(Strings.resourceStream("/F_r.ftb"));
            regularWidths = new byte[224];
            try {
                cellHeight = dis.readByte();
                letterSpacing = dis.readByte();
                cacheSize = dis.readByte();
                for(int i = 0; i < 224; i++)
                    regularWidths[i] = dis.readByte();
            } catch(IOException ie) {
                return;
            } finally {
                try { dis.close(); } catch(IOException ie) { }
            }
            
        }
        if (isBold == true) {
            DataInputStream dis = new DataInputStream(Strings.resourceStream("/F_b.ftb"));
            boldWidths = new byte[224];
            try {
                cellHeight = dis.readByte();
                letterSpacing = dis.readByte();
                cacheSize = dis.readByte();
                for(int i = 0; i < 224; i++)
                    boldWidths[i] = dis.readByte();
            } catch(IOException ie) {
                return;
            } finally {
                try { dis.close(); } catch(IOException ie) { }
            }
        }
        if (isBold) {
            imageName = "/F_b.png";
            charAdvance = boldWidths;
        }
        else {
            imageName = "/F_r.png";
            charAdvance = regularWidths;
        }

        Image image;
        if ((image = Strings.loadImage(imageName)) == null)
            return;

        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        cacheSlots = new RenderSlot[cacheSize];
        for(int i = 0; i < cacheSize; i++) {
            cacheSlots[i] = new RenderSlot(null);
        }
        nextSlot = 0;

        int pixels[] = new int[imageWidth * imageHeight];
        image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        // 3-bit ink level per pixel, darker pixels give higher levels
        alphaMap = new byte[imageWidth * imageHeight];
        for(int i = 0, count = pixels.length; i < count; i++) {
		    	// Only the low byte, blue, is read: white 255 gives 7 − 7 = 0, and black 0 gives
		    	// 7.
		    	alphaMap[i] = (byte)(7 -((pixels[i] & 0xff) >> 5));
        }
        // Populate the x position and row index of each glyph
        glyphX = new byte[224/*glyphCount*/];
        glyphY = new byte[224/*glyphCount*/];
        byte x = 0, y = 0;
        for(int i = 0;i < 224/*glyphCount*/;i++) {
            // A glyph moves to the next row when its right edge would reach the sheet width. With
            // imageWidth 100, x at 95 and width 6, 101 ≥ 100 starts row y+1 at x 0.
            if (x + charAdvance[i] >= imageWidth) {
                x = 0;
                y++;
            }
            glyphX[i] = x;
            glyphY[i] = y;
            x += charAdvance[i];
        }

        // Glyph 0 draws nothing, so taking the spacing off its stored width leaves its advance at
        // just charAdvance[0]; this runs once on the widths this renderer read.
        charAdvance[0] -= letterSpacing;
    }

    /**
     * Repeats the static initializer, dropping the shared width tables and scratch buffer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
        regularWidths = null;
        boldWidths = null;
        scratchPixels = null;
    }

    /**
     * Drops the shared arrays; the next constructor reloads its widths, and selectSlot regrows the
     * buffer.
     */
    public static void staticSuperCleaningRoutine() {
        regularWidths = null;
        boldWidths = null;
        scratchPixels = null;
    }
}
