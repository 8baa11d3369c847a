package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pageserver.PageServer;

/** The rules the browser's jobs rest on: the record stream, the bookmark file, the page capture. */
public class BrowserRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("unnamed.Browser");
	}

	@Test
	public void recordStreamOfAPage() throws Exception {
		StringBuilder options = new StringBuilder();
		for (int i = 0; i < 60; i++) options.append("<option>o").append(i);
		byte[] data = PageServer.convert("<title>T &amp; t</title>Привет <b>мир</b><a href=\"x/y.htm\">Link</a>"
				+ "<select name=n>" + options + "</select>" + "z".repeat(600), new URL("http://127.0.0.1/a/b.htm"));
		MenuCanvas.Page page = MenuCanvas.parse(data);
		assertEquals("T & t", page.getTitle());
		Object[] text = (Object[]) page.items.elementAt(0);
		Object[] link = (Object[]) page.items.elementAt(1);
		by choice = (by) ((Object[]) page.items.elementAt(2))[2];
		assertEquals("Привет мир", text[0]);
		assertEquals("Link", link[0]);
		assertEquals("http://127.0.0.1/a/x/y.htm", link[1]);
		assertEquals(60, choice.itemCount);
		assertEquals(10, choice.labels[1].length);
		assertEquals("o59", choice.labels[1][9]);
		// a text run of 500 chars fills 500 of the 512 chars a record holds; the rest comes next
		assertEquals(500, ((String) ((Object[]) page.items.elementAt(3))[0]).length());
		assertEquals(5, page.items.size());
	}

	@Test
	public void versionsBufferedInputAndLongStrings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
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
		assertEquals(7, reader.dataOffset);
		RecordState t = reader.readRecord();
		assertEquals('T', t.type);
		assertEquals(512, t.index);
		assertEquals('Q', reader.readRecord().type);
		assertFalse(reader.active);
	}

	@Test
	public void bookmarkFileRoundTrip() throws Exception {
		FileBrowser.fileSystem = new JsrFile();
		Vector marks = new Vector();
		marks.addElement(new Object[] {"0/http://127.0.0.1/a.htm", "Страница", null, Byte.valueOf((byte) 3)});
		marks.addElement(new Object[] {"http://127.0.0.1/b.htm?x=1", "B page", new byte[] {1, 2}, Byte.valueOf((byte) 0)});
		BookmarkManager manager = new BookmarkManager(null);
		Vector export = manager.buildExportPages(marks);
		assertArrayEquals(new byte[] {1, 2}, (byte[]) export.elementAt(1));
		String html = String.join("", (String[]) export.lastElement());
		char[] chars = html.toCharArray();
		byte[] utf = new byte[chars.length * 3];
		int n = Strings.encodeUtf(chars, 0, chars.length, utf, 0);
		char[] back = new char[n];
		Strings.decodeUtf(utf, 0, n, back, 0);
		Vector parsed = manager.parseBookmarks(back);
		assertEquals(2, parsed.size());
		Object[] first = (Object[]) parsed.elementAt(0);
		assertEquals("http://127.0.0.1/a.htm", first[0]);
		assertEquals("Страница", first[1]);
		assertEquals(Byte.valueOf((byte) 3), first[3]);
		assertEquals("B page", ((Object[]) parsed.elementAt(1))[1]);
	}

	@Test
	public void captureWhileBusyOnly() throws Exception {
		AppScreens.depth = 3;
		AppScreens.busy = true;
		byte[] page = "0123456789".repeat(100).getBytes();
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(page));
		in.read();
		in.read(new byte[2000], 0, 2000);
		assertEquals(1000, in.totalRead);
		assertArrayEquals(page, FileUtils.getBufferBytes());
		AppScreens.busy = false;
		in = new CountingInputStream(new ByteArrayInputStream(page));
		in.read(new byte[10], 0, 10);
		assertEquals(1000, FileUtils.getBufferSize());
		AppScreens.depth = 0;
		AppScreens.busy = true;
		in.read(new byte[10], 0, 10);
		assertEquals(1000, FileUtils.getBufferSize());
	}
}
