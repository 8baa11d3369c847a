/*
 * Checks the browser's rules directly, without menus: glyph fallback and font cells, bookmark
 * parsing and loading, page stream headers and record limits, a bookmark export and import round
 * trip, and page capture while reading. The emulator is started once so that AppScreens.canvas and
 * its store exist. The tests change shared statics such as FileBrowser.fileSystem and
 * AppScreens.fileApi.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the browser's jobs rest on: the record stream, the bookmark file, the page capture. */
public class BrowserRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("unnamed.Browser");
	}

	@Test
	public void charactersWithoutGlyphDrawAsQuestionMark() {
		FontRenderer font = new FontRenderer(false);
		assertEquals(font.measureString("?"), font.measureString("\u201e"));
		assertEquals(font.measureString("?"), font.measureString("\u4e00"));
	}

	@Test
	public void laterRendererOfAStyleDrawsAlike() {
		FontRenderer first = new FontRenderer(true), second = new FontRenderer(true);
		second.drawString(javax.microedition.lcdui.Image.createImage(60, 20).getGraphics(), "a b", 0, 0, 0, 0xffffff);
		assertEquals(12, second.getCellHeight());
		assertEquals(first.measureString("a b"), second.measureString("a b"));
	}

	@Test
	public void bookmarksCutShortByTheEndOfTheData() throws Exception {
		BookmarkManager manager = new BookmarkManager(null);
		// Data that ends inside an HREF yields no bookmark. A second anchor cut short is dropped,
		// leaving one.
		assertEquals(0, manager.parseBookmarks("<A HREF=\"http://127.0.0.1/a".toCharArray()).size());
		assertEquals(1, manager.parseBookmarks("<A HREF=\"http://127.0.0.1/a\">A</A>\n<A HREF=\"b\">B".toCharArray()).size());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A stream with an 'L' record holding a URL, the bytes 'Y', 0, then a 'T' record "A",
		// another 'T' and the 'Q' end. The first bookmark loaded must carry the title "A", and
		// empty data must give none.
		out.writeByte('L');
		out.writeUTF("0/http://127.0.0.1/a");
		out.write(new byte[] {'Y', 0, 'T'});
		out.writeUTF("A");
		out.writeByte('T');
		out.writeUTF("Last/ URL");
		out.writeByte('Q');
		AppScreens.canvas.store.file.bytes = bytes.toByteArray();
		assertEquals("A", ((Object[]) manager.loadBookmarks().elementAt(0))[1]);
		AppScreens.canvas.store.file.bytes = new byte[0];
		assertTrue(manager.loadBookmarks().isEmpty());
	}

	@Test
	public void versionSixHeaderAndOptionsPagedByFifty() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Version 6: the version byte, 31 header bytes, the title "Form", then an 's' record named
		// "n" with 60 'o' options, each carrying a value, a label and a selected flag.
		out.writeByte(6);
		out.write(new byte[31]);
		out.writeUTF("Form");
		out.writeByte('s');
		out.writeUTF("n");
		out.writeByte(0);
		out.writeShort(60);
		for (int i = 0; i < 60; i++) {
			out.writeByte('o');
			out.writeUTF("v" + i);
			out.writeUTF("o" + i);
			out.writeByte(i == 55 ? 1 : 0);
		}
		out.writeByte('Q');
		MenuCanvas.Page page = MenuCanvas.parse(bytes.toByteArray());
		assertEquals("Form", page.getTitle());
		SelectionModel choice = (SelectionModel) ((Object[]) page.items.elementAt(0))[2];
		// Options come in pages of 50, so page 1 holds 60 − 50 = 10 options, ending with "o59".
		// Option 55 lands on page 1 at index 55 − 50 = 5.
		assertEquals(10, choice.labels[1].length);
		assertEquals("o59", choice.labels[1][9]);
		assertTrue(choice.selected[1][5]);
	}

	@Test
	public void versionsBufferedInputAndLongStrings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Version 4 has 28 header bytes, against 31 for version 6.
		out.writeByte(4);
		out.write(new byte[28]);
		out.writeUTF("old");
		out.writeByte('1');
		out.writeInt(7);
		out.writeByte('T');
		out.writeShort(700);
		out.write("w".repeat(700).getBytes());
		out.writeByte('Q');
		out.writeByte('T');
		RecordReader reader = new RecordReader(new ByteArrayInputStream(bytes.toByteArray()), true);
		reader.readHeader();
		assertEquals("old", reader.title);
		assertEquals('1', reader.readRecord().type);
		// The '1' record's int 7 sets dataOffset.
		assertEquals(7, reader.dataOffset);
		RecordState t = reader.readRecord();
		assertEquals('T', t.type);
		// The 'T' record declares 700 bytes, but its length is read as 512.
		assertEquals(512, t.length);
		assertEquals('Q', reader.readRecord().type);
		// After 'Q' the reader is inactive; the trailing 'T' is never read.
		assertFalse(reader.active);
	}

	@Test
	public void bookmarkFileRoundTrip() throws Exception {
		FileBrowser.fileSystem = new JsrFile();
		Vector marks = new Vector();
		// The first mark has a "0/" prefix, a Cyrillic title, no icon and flag 3. The second has
		// icon bytes {1, 2}.
		marks.addElement(new Object[] {"0/http://127.0.0.1/a.htm", "Страница", null, Byte.valueOf((byte) 3)});
		marks.addElement(new Object[] {"http://127.0.0.1/b.htm?x=1", "B page", new byte[] {1, 2}, Byte.valueOf((byte) 0)});
		BookmarkManager manager = new BookmarkManager(null);
		Vector export = manager.buildExportPages(marks);
		// Element 1 of the export holds the second mark's icon bytes, and the last element holds
		// the HTML pieces.
		assertArrayEquals(new byte[] {1, 2}, (byte[]) export.elementAt(1));
		String html = String.join("", (String[]) export.lastElement());
		char[] chars = html.toCharArray();
		// Three bytes a char fits the UTF-8 of any char, since a char of the basic plane needs at
		// most three. Decoding n bytes yields at most n chars.
		byte[] utf = new byte[chars.length * 3];
		int n = Strings.encodeUtf(chars, 0, chars.length, utf, 0);
		char[] back = new char[n];
		Strings.decodeUtf(utf, 0, n, back, 0);
		Vector parsed = manager.parseBookmarks(back);
		assertEquals(2, parsed.size());
		Object[] first = (Object[]) parsed.elementAt(0);
		// Parsing drops the "0/" prefix but keeps the title and flag 3.
		assertEquals("http://127.0.0.1/a.htm", first[0]);
		assertEquals("Страница", first[1]);
		assertEquals(Byte.valueOf((byte) 3), first[3]);
		assertEquals("B page", ((Object[]) parsed.elementAt(1))[1]);
	}

	@Test
	public void captureWhileBusyOnly() throws Exception {
		// With fileApi 3 and capture on, one single read and one 2000-byte read take all 10 × 100
		// = 1000 bytes, and the buffer holds the whole page.
		AppScreens.fileApi = 3;
		AppScreens.capturePage = true;
		byte[] page = "0123456789".repeat(100).getBytes();
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(page));
		in.read();
		in.read(new byte[2000], 0, 2000);
		assertEquals(1000, in.totalRead);
		assertArrayEquals(page, FileUtils.getBufferBytes());
		AppScreens.capturePage = false;
		in = new CountingInputStream(new ByteArrayInputStream(page));
		in.read(new byte[10], 0, 10);
		assertEquals(1000, FileUtils.getBufferSize());
		// fileApi 0 with capture on also leaves the buffer unchanged.
		AppScreens.fileApi = 0;
		AppScreens.capturePage = true;
		in.read(new byte[10], 0, 10);
		assertEquals(1000, FileUtils.getBufferSize());
	}
}
