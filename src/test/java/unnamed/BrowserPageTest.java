package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** The page view, the file manager, saved pages and bookmarks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserPageTest {
	static MenuCanvas canvas;
	static File c;

	@BeforeClass
	public static void start() throws Exception {
		Web.start();
		String home = Web.page("home.htm", "<title>Home</title><p>Hello world, this paragraph is longer than a row of the screen, so the page view"
				+ " wraps it after the last space that fits and the reader sees all of it.</p><a href=\"next.htm\">Next page</a>"
				+ "<a href=\"other.htm\">Other</a><select name=\"s\"><option value=\"1\">One<option value=\"2\" selected>Two</select>");
		Web.page("next.htm", "<title>Next</title><p>Second</p><a href=\"home.htm\">Home page</a>"
				+ "<p>A page longer than the screen.</p>".repeat(20) + "<a href=\"other.htm\">Last link</a><p>The end.</p>");
		c = Web.root("c");
		Emulator.start("unnamed.Browser", Web.pageServer, "Browser-Home: " + home);
		Emulator.waitFor("Home");
		canvas = Emulator.waitFor(MenuCanvas.class);
	}

	static void key(int gameAction) {
		Emulator.key(canvas.getKeyCode(gameAction));
	}

	/** Marks an entry of the current list, as moving the cursor onto it would. */
	static List choose(String entry) throws Exception {
		List list = Emulator.waitFor(List.class);
		for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) list.setSelectedIndex(i, true);
		return list;
	}

	static void folder(String entry, String title) throws Exception {
		Emulator.waitFor(List.class);
		BrowserMenuTest.idle();
		Emulator.select(entry);
		at(title);
	}

	/** Waits for the list of this folder (titles hold the whole path). */
	static void at(String title) throws Exception {
		for (int i = 0; i < 100 && !title.equals(Emulator.current().getTitle()); i++) Thread.sleep(50);
		assertEquals(title, Emulator.current().getTitle());
		BrowserMenuTest.idle();
	}

	/** Fires a command after which the folder is listed anew, and waits for the new list. */
	static void relist(String command) throws Exception {
		Object before = Emulator.current();
		Emulator.command(command);
		for (int i = 0; i < 100 && Emulator.current() == before; i++) Thread.sleep(50);
		BrowserMenuTest.idle();
	}

	static void dismiss() throws Exception {
		Emulator.waitFor(javax.microedition.lcdui.Alert.class);
		Emulator.command("OK");
		Emulator.waitFor(List.class);
	}

	static void waitForFile(File f, boolean exists) throws InterruptedException {
		for (int i = 0; i < 100 && f.exists() != exists; i++) Thread.sleep(50);
		assertEquals(f.getName(), exists, f.exists());
	}

	/** The black pixels of a text row at y. */
	static long ink(javax.microedition.lcdui.Image shot, int y) {
		int[] row = new int[shot.getWidth() * 12];
		shot.getRGB(row, 0, shot.getWidth(), 0, y, shot.getWidth(), 12);
		return java.util.Arrays.stream(row).filter(p -> (p & 0x808080) == 0).count();
	}

	/** Whether the focus bar, which spans the screen's left edge, is painted on the text row at y. */
	static boolean focusBarAt(int y) throws InterruptedException {
		int[] edge = new int[1];
		Emulator.screenshot().getRGB(edge, 0, 1, 0, y + 6, 1, 1);
		return (edge[0] & 0xffffff) == 0x0000cc;
	}

	@Test
	public void p1PageViewLinksAndChoice() throws Exception {
		// The phone's left soft key fires Menu and the right one Bookmarks, as the page view labels them.
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			SoftButton button = (SoftButton) b;
			if (button.getType() == SoftButton.TYPE_COMMAND) {
				assertTrue(button.getCommand() instanceof SoftKeyCommand);
				assertEquals(button.getName().equals("SOFT1") ? "Menu" : "Bookmarks", button.getCommand().getLabel());
			}
		}
		MenuCanvas.Page page = canvas.page;
		assertEquals(4, page.items.size());
		assertTrue(((String) ((Object[]) page.items.elementAt(0))[0]).startsWith("Hello world, "));
		// The paragraph goes on in black ink, in the regular font, on the row below its first
		// (the title's 12 px cell and 6 px, then rows of 14 px); one-row drawing puts the
		// focused link there, white on blue.
		assertTrue(ink(Emulator.screenshot(), 18 + 14) > 20);
		assertTrue(((String) ((Object[]) page.items.elementAt(1))[1]).endsWith("/next.htm"));
		assertArrayEquals(canvas.store.file.bytes, FileUtils.getBufferBytes());
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		SelectableList choice = Emulator.waitFor(SelectableList.class);
		assertEquals(2, choice.size());
		assertTrue(choice.isSelected(1));
		Emulator.select("One");
		Emulator.waitFor(MenuCanvas.class);
		assertTrue(choice.model.selected[0][0]);
		assertFalse(choice.model.selected[0][1]);
		key(Canvas.UP);
		key(Canvas.UP);
		key(Canvas.FIRE);
		Emulator.waitFor("Next");
		for (int i = 0; i < 100 && !canvas.page.getTitle().equals("Next"); i++) Thread.sleep(50);
		// Down scrolls row by row past the link below the screen, focuses it once it shows, and goes
		// on to the page's last row, which then stands just above the soft-key bar in black ink.
		for (int i = 0; i < 30; i++) key(Canvas.DOWN);
		int last = 18 + ((canvas.getHeight() - canvas.barHeight - 18) / 14 - 1) * 14;
		assertTrue(ink(Emulator.screenshot(), last) > 20);
		// The title is painted in ink at the top, in the glyph strips' bold font.
		assertTrue(ink(Emulator.screenshot(), 2) > 20);
		// Up goes back row by row to the page's top, focusing the first link on the second row.
		for (int i = 0; i < 30; i++) key(Canvas.UP);
		assertTrue(focusBarAt(18 + 14));
		assertTrue(ink(Emulator.screenshot(), 18) > 20);
	}

	@Test
	public void p2FileManager() throws Exception {
		Files.writeString(new File(c, "a.txt").toPath(), "aaa");
		Files.writeString(new File(c, "b.txt").toPath(), "bbb");
		BrowserMenuTest.menu("Tools");
		Emulator.select("File manager");
		Emulator.waitFor("Roots");
		folder("c/", "c/");
		Emulator.command("New folder");
		Form form = (Form) Emulator.waitFor("New folder");
		((TextField) form.get(0)).setString("d");
		Emulator.command("OK");
		at("c/d/");
		assertTrue(new File(c, "d").isDirectory());
		folder("..", "c/");

		choose("a.txt");
		Emulator.command("Copy");
		dismiss();
		folder("d/", "c/d/");
		relist("Paste");
		waitForFile(new File(c, "d/a.txt"), true);
		assertTrue(new File(c, "a.txt").exists());
		folder("..", "c/");

		choose("b.txt");
		Emulator.command("Move");
		dismiss();
		folder("d/", "c/d/");
		relist("Paste");
		waitForFile(new File(c, "b.txt"), false);
		assertEquals("bbb", Files.readString(new File(c, "d/b.txt").toPath()));
		folder("..", "c/");

		choose("a.txt");
		Emulator.command("Rename");
		form = (Form) Emulator.waitFor("Rename");
		((TextField) form.get(0)).setString("z.txt");
		relist("OK");
		waitForFile(new File(c, "z.txt"), true);
		at("c/");
		choose("z.txt");
		Emulator.command("Delete");
		Emulator.waitFor("Confirm");
		relist("Yes");
		waitForFile(new File(c, "z.txt"), false);

		choose("d/");
		Emulator.command("Info");
		form = (Form) Emulator.waitFor("Info");
		long total = Long.parseLong(((StringItem) form.get(3)).getText().replace(" KB", ""));
		long free = Long.parseLong(((StringItem) form.get(4)).getText().replace(" KB", ""));
		assertEquals("Total space: ", ((StringItem) form.get(3)).getLabel());
		assertTrue(total + " < " + free, total >= free);
		Emulator.command("OK");
		at("c/");
		Emulator.command("Cancel");
		Emulator.waitFor("Tools");
		BrowserMenuTest.toCanvas();
	}

	@Test
	public void p3SavePage() throws Exception {
		BrowserMenuTest.menu("Pages");
		Emulator.select("Save page");
		at("c/");
		Emulator.command("Save here");
		Form form = (Form) Emulator.waitFor("Save as");
		assertEquals("Next", ((TextField) form.get(0)).getString());
		Emulator.command("OK");
		File saved = new File(c, "Next.oms");
		waitForFile(saved, true);
		at("c/");
		assertArrayEquals(canvas.store.file.bytes, Files.readAllBytes(saved.toPath()));
		saved.setLastModified(0);
		Emulator.command("Save here");
		Emulator.waitFor("Save as");
		Emulator.command("OK");
		Emulator.waitFor("File exists");
		Emulator.command("Yes");
		for (int i = 0; i < 100 && saved.lastModified() == 0; i++) Thread.sleep(50);
		assertTrue(saved.lastModified() > 0);
		at("c/");
		Emulator.command("Cancel");
		Emulator.waitFor("Pages");
		BrowserMenuTest.toCanvas();
	}

	@Test
	public void p4OpenSavedPage() throws Exception {
		Emulator.command("Bookmarks");
		Emulator.waitFor("Bookmarks");
		BrowserMenuTest.menu("Pages");
		Emulator.select("Open saved page");
		at("c/");
		Emulator.select("Next.oms");
		Emulator.waitFor("Next");
		assertTrue(Strings.fileBytes > 0);
	}

	@Test
	public void p5ImportPageLinks() throws Exception {
		key(Canvas.FIRE);
		Emulator.waitFor("Home");
		Emulator.command("Bookmarks");
		Emulator.waitFor("Bookmarks");
		Emulator.command("Import page links");
		List links = (List) Emulator.waitFor("Links: 2");
		assertTrue(links.getString(0).startsWith("Next page http://"));
		links.setSelectedIndex(0, true);
		links.setSelectedIndex(1, true);
		Emulator.command("Save");
		Emulator.waitFor("Bookmarks");
		for (int i = 0; i < 100 && canvas.page.items.size() < 2; i++) Thread.sleep(50);
		assertEquals("Other", ((Object[]) canvas.page.items.elementAt(1))[0]);
	}

	@Test
	public void p6ExportAndImportBookmarks() throws Exception {
		Emulator.command("Export bookmarks");
		at("c/");
		Emulator.command("Export here");
		waitForFile(new File(c, "2.png"), true);
		String html = Files.readString(new File(c, "bookmark.htm").toPath());
		assertTrue(html.contains(">Other</A>"));
		at("c/");
		Emulator.command("Cancel");
		Emulator.waitFor(MenuCanvas.class);

		Strings.bookmarks.removeAllElements();
		// A new file browser, as after the traffic reset, that has shown no name form yet.
		canvas.app.fileBrowser = null;
		Emulator.command("Import bookmarks");
		at("c/");
		FileBrowser.fileSystem = chunked(FileBrowser.fileSystem);
		Emulator.select("bookmark.htm");
		Emulator.waitFor(MenuCanvas.class);
		for (int i = 0; i < 100 && Strings.bookmarks.size() < 2; i++) Thread.sleep(50);
		Object[] other = (Object[]) Strings.bookmarks.elementAt(1);
		assertEquals("Other", other[1]);
		assertTrue(((String) other[0]).endsWith("/other.htm"));
		assertArrayEquals(Strings.defaultIcon(), (byte[]) other[2]);

		// With no bookmarks, export leads back to the page view.
		Strings.bookmarks.removeAllElements();
		Emulator.command("Export bookmarks");
		at("c/");
		Emulator.command("Export here");
		Emulator.waitFor(MenuCanvas.class);
	}

	/** The file system with input streams that give at most 64 bytes a read, as a phone's may. */
	static FileSystem chunked(FileSystem files) {
		return (FileSystem) java.lang.reflect.Proxy.newProxyInstance(FileSystem.class.getClassLoader(), new Class<?>[] {FileSystem.class}, (p, m, a) -> {
			Object r = m.invoke(files, a);
			return !m.getName().equals("openInput") ? r : new java.io.FilterInputStream((java.io.InputStream) r) {
				public int read(byte[] b, int off, int len) throws java.io.IOException {
					return super.read(b, off, Math.min(len, 64));
				}
			};
		});
	}
}
