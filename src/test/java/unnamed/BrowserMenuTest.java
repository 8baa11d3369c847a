/*
 * Drives one emulated Browser midlet, started once in start(), through its menus. JUnit runs the
 * tests by name, and state carries from one test to the next: the home page loaded at start fills
 * the cache and the traffic count. Each test begins and ends on the page canvas, which toCanvas
 * restores. j31 destroys the midlet, so it must sort last. menu opens the menu tree and idle waits
 * out the file browser's worker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The browser's menus, settings, info, name.ext editor, clear cache, open URL, lifecycle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserMenuTest {
	/**
	 * The home page URL, given to the browser as its Browser-Home property and expected later in
	 * the cache and in the saved state.
	 */
	static String home;
	static MIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		Web.start();
		home = Web.page("home.htm", "<title>Home</title><p>Hello</p><a href=\"next.htm\">Next</a>");
		// Creates the "c" root before start, so the file browser lists it among its roots.
		Web.root("c");
		midlet = Emulator.start("unnamed.Browser", Web.pageServer, "Browser-Home: " + home);
		Emulator.waitFor("Home");
	}

	/**
	 * Needs the page canvas shown, because it waits for MenuCanvas before pressing Menu. Each path
	 * entry is selected and then awaited by title, and the last list is returned; an empty path
	 * returns the main menu.
	 */
	static List menu(String... path) throws Exception {
		Emulator.waitFor(MenuCanvas.class);
		Emulator.command("Menu");
		List list = Emulator.waitFor(List.class);
		for (String entry : path) {
			Emulator.select(entry);
			list = (List) Emulator.waitFor(entry);
		}
		return list;
	}

	static void toCanvas() throws Exception {
		// Presses Back until the page canvas shows. After each press it polls up to 100 × 20 ms =
		// 2 s for the screen to change, then presses again.
		for (Object shown; !((shown = Emulator.current()) instanceof MenuCanvas);) {
			Emulator.select("Back");
			for (int i = 0; i < 100 && Emulator.current() == shown; i++) Thread.sleep(20);
		}
	}

	/**
	 * Waits until the file browser's worker, which ends just after it shows a list, is done: the
	 * roots list clears the field before it is shown, so the thread itself is watched too.
	 */
	static void idle() throws Exception {
		java.lang.reflect.Field worker = FileBrowser.class.getDeclaredField("worker");
		worker.setAccessible(true);
		// Polls up to 100 × 20 ms = 2 s while the field is set or any thread's stack still holds
		// FileBrowser.run.
		for (int i = 0; i < 100 && (worker.get(AppScreens.canvas.app.fileBrowser) != null || Thread.getAllStackTraces().values().stream().anyMatch(s -> java.util.Arrays
				.stream(s).anyMatch(e -> e.getClassName().equals("unnamed.FileBrowser") && e.getMethodName().equals("run")))); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void j02MenuTree() throws Exception {
		Set<String> texts = new HashSet<>();
		// Ids 182 to 195 plus 331 make 15 strings; a set of size 15 shows that no two of them are
		// equal.
		for (int n = 182; n <= 195; n++) texts.add(Strings.getString(n));
		texts.add(Strings.getString(331));
		assertEquals(15, texts.size());
		List main = menu();
		assertEquals("Menu", main.getTitle());
		assertEquals(5, main.size());
		assertEquals("Cache settings", main.getString(3));
		// Each of these submenus ends with Back, which returns to the main menu.
		for (String sub : new String[] {"Downloads", "Pages", "Tools"}) {
			Emulator.select(sub);
			List list = (List) Emulator.waitFor(sub);
			assertEquals("Back", list.getString(list.size() - 1));
			Emulator.select("Back");
			Emulator.waitFor("Menu");
		}
		Emulator.select("Back");
		Emulator.waitFor(MenuCanvas.class);
	}

	@Test
	public void j07OpenUrlWithThePhone() throws Exception {
		LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
		Message.addListener((level, title, text, e) -> messages.add(String.valueOf(text)));
		menu("Downloads");
		Emulator.select("Open in phone browser");
		// The message is expected to end with the home page URL.
		assertTrue(messages.poll(5, TimeUnit.SECONDS).endsWith(": " + home));
		toCanvas();
	}

	@Test
	public void j11NameExtEditorAndKeyFiles() throws Exception {
		menu("Tools");
		Emulator.select("Name.ext editor");
		Form form = (Form) Emulator.waitFor("Name.ext editor");
		((TextField) form.get(0)).setString("abc.def");
		Emulator.command("Save");
		Emulator.waitFor("Tools");
		// Clearing namePart makes setup reload it, so the assertions see the stored value split at
		// the dot: "abc.def" gives "abc" and "def".
		Strings.namePart = null;
		Strings.setup();
		assertEquals("abc", Strings.namePart);
		assertEquals("def", Strings.extPart);

		Emulator.select("Name.ext editor");
		form = (Form) Emulator.waitFor("Name.ext editor");
		Emulator.command("Save to file");
		Emulator.waitFor("Roots");
		idle();
		Emulator.select("c/");
		Emulator.waitFor("c/");
		idle();
		Emulator.command("Save here");
		Form name = (Form) Emulator.waitFor("Save as");
		// The file name is offered from the current page title.
		assertEquals("Home", ((TextField) name.get(0)).getString());
		Emulator.command("OK");
		File key = new File(Web.root("c"), "Home.key");
		// Waits up to 50 × 100 ms = 5 s for the key file to appear in root c.
		for (int i = 0; i < 50 && !key.exists(); i++) Thread.sleep(100);
		Emulator.waitFor("c/");
		// The file holds the editor text exactly as typed.
		assertEquals("abc.def", Files.readString(key.toPath()));

		Emulator.command("Cancel");
		Emulator.waitFor("Name.ext editor");
		((TextField) form.get(0)).setString("other");
		Emulator.command("Load from file");
		Emulator.waitFor("c/");
		idle();
		Emulator.select("Home.key");
		Emulator.waitFor("Name.ext editor");
		assertEquals("abc.def", ((TextField) form.get(0)).getString());
		Emulator.command("Cancel");
		Emulator.waitFor("Tools");
		toCanvas();
	}

	@Test
	public void j12TrafficInfoAndReset() throws Exception {
		// Holds only because the home page was loaded at start.
		assertTrue(DownloadScreen.reportBytes > 0);
		menu("Tools");
		Emulator.select("Traffic and memory");
		Emulator.waitFor("Traffic and memory");
		Emulator.command("Reset");
		Emulator.waitFor("Traffic and memory");
		assertEquals(0, DownloadScreen.reportBytes);
		Emulator.command("OK");
		Emulator.waitFor("Tools");
		toCanvas();
	}

	@Test
	public void j13ClearCache() throws Exception {
		MenuCanvas canvas = (MenuCanvas) Emulator.current();
		// The home page has been cached since start; confirming with Yes must empty the cache.
		assertTrue(canvas.cache.containsKey(home));
		menu("Tools");
		Emulator.select("Clear cache");
		Emulator.waitFor("Confirm");
		Emulator.command("Yes");
		Emulator.waitFor("Tools");
		assertTrue(canvas.cache.isEmpty());
		toCanvas();
	}

	@Test
	public void j14SettingsApplyDiscardAndKeep() throws Exception {
		menu("Pages");
		Emulator.select("Settings");
		Form form = (Form) Emulator.waitFor("Settings");
		((Gauge) form.get(0)).setValue(50);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
		Emulator.command("Save");
		Emulator.waitFor("Pages");
		assertEquals(50, AutoSaver.sizeLimit);
		assertFalse(AppScreens.capturePage);

		Emulator.select("Settings");
		form = (Form) Emulator.waitFor("Settings");
		((Gauge) form.get(0)).setValue(20);
		// Cancel discards the gauge change, so the limit stays 50.
		Emulator.command("Cancel");
		Emulator.waitFor("Pages");
		assertEquals(50, AutoSaver.sizeLimit);
		Emulator.select("Back");
		Emulator.waitFor("Menu");
		Emulator.select("Cache settings");
		form = (Form) Emulator.waitFor("Cache settings");
		((Gauge) form.get(0)).setValue(5);
		Emulator.command("Save");
		Emulator.waitFor("Menu");
		// The statics are overwritten with 1 so that the values setup restores (50 and 5) can only
		// come from storage.
		AutoSaver.sizeLimit = 1;
		AutoSaver.cacheSize = 1;
		Strings.setup();
		assertEquals(50, AutoSaver.sizeLimit);
		assertEquals(5, AutoSaver.cacheSize);
		assertFalse(AppScreens.capturePage);
		toCanvas();
	}

	@Test
	public void j31PauseResumeExit() throws Exception {
		// Pausing must clear the pending flag.
		AutoSaver.pending = true;
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertFalse(AutoSaver.pending);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Emulator.waitFor(MenuCanvas.class);
		// The dirty history is written when the midlet is destroyed. Afterwards the saved state
		// reads "0/" plus the home URL, the "modsdh" store exists and its record 1 is present.
		DownloadScreen.historyDirty = true;
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Strings.setup();
		assertEquals("0/" + home, Strings.loadState());
		assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("modsdh"));
		assertNotNull(Strings.readRecord(1));
	}
}
