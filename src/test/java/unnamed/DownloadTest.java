package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on a JSR-75 phone: J3 to J6 and the rules they rest on. */
public class DownloadTest extends DownloadFixture {
	@BeforeClass
	public static void startPhone() throws Exception {
		start("org.microemu.cldc.file.FileSystem", "SUN");
	}

	/** J3: download with progress and return to the menu; the overwrite question; background mode. */
	@Test
	public void download() throws Exception {
		byte[] data = serve("big.bin", 300000);
		File file = go("big.bin", null);
		awaitFile(file, data);
		assertEquals(Strings.getString(264) + "100%", AppScreens.canvas.app.downloadScreen.progressForm.getTitle());
		Emulator.waitFor(Strings.getString(182));

		data = serve("small.bin", 5000);
		openForm();
		type(246, url("small.bin"));
		type(247, path);
		tick(254, 1, true);
		Emulator.command(Strings.getString(235));
		Emulator.waitFor(Strings.getString(330));
		Emulator.command(Strings.getString(209));
		Emulator.waitFor(Strings.getString(182));
		awaitFile(file, data);
	}

	/** J4: the folder chosen in the file browser takes the download. */
	@Test
	public void chooseFolder() throws Exception {
		byte[] data = serve("in.bin", 3000);
		phoneFile("c/dl").mkdirs();
		phoneFile("c/dl/in.bin").delete();
		openForm();
		type(246, url("in.bin"));
		Emulator.command(Strings.getString(236));
		Emulator.waitFor(Strings.getString(294));
		BrowserMenuTest.idle();
		Emulator.select("c/");
		Emulator.waitFor("c/");
		BrowserMenuTest.idle();
		Emulator.select("dl/");
		Emulator.waitFor("c/dl/");
		Emulator.command(Strings.getString(296));
		Emulator.waitFor(Strings.getString(248) + platform);
		assertEquals("c/dl/in.bin", text(247));
		Emulator.command(Strings.getString(235));
		awaitFile(phoneFile("c/dl/in.bin"), data);
	}

	/** J5: the header report follows redirects and puts the final address into the form. */
	@Test
	public void checkUrl() throws Exception {
		serve("head.bin", 4321);
		openForm();
		type(246, url("hop/2/head.bin"));
		Emulator.command(Strings.getString(237));
		String report = alert(Strings.getString(273));
		assertTrue(report, report.startsWith(Strings.getString(321) + url("head.bin")));
		assertTrue(report, report.contains(Strings.getString(326) + 4321));
		assertTrue(report, report.endsWith(Strings.getString(242)));
		assertEquals(url("head.bin"), text(246));

		openForm();
		type(246, url("norange/head.bin"));
		Emulator.command(Strings.getString(237));
		assertTrue(alert(Strings.getString(273)).endsWith(Strings.getString(243)));
	}

	/** J6: Go adds to the history, which lists, fills the form, shows, deletes and is kept at exit. */
	@Test
	public void history() throws Exception {
		serve("h.bin", 100);
		go("h.bin?1", null);
		awaitIdle();
		String first = path;
		go("h.bin?2", null);
		awaitIdle();
		List list = historyList();
		int n = list.size();
		assertEquals(url("h.bin?1"), list.getString(n - 2));
		assertEquals(url("h.bin?2"), list.getString(n - 1));
		list.setSelectedIndex(n - 2, true);
		Emulator.command(Strings.getString(240));
		assertEquals(Strings.getString(246) + url("h.bin?1") + Strings.getString(275) + first, alert(""));

		historyList();
		Emulator.select(url("h.bin?1"));
		Emulator.waitFor(Strings.getString(248) + platform);
		assertEquals(url("h.bin?1"), text(246));
		assertEquals(first, text(247));

		historyList().setSelectedIndex(n - 1, true);
		Emulator.command(Strings.getString(239));

		restart();
		list = historyList();
		assertEquals(n - 1, list.size());
		assertEquals(url("h.bin?1"), list.getString(n - 2));
		// deleting the last entry shows the form, not the emptied list
		for (int i = 1; i < n; i++) {
			((List) Emulator.current()).setSelectedIndex(0, true);
			Emulator.command(Strings.getString(239));
		}
		Emulator.waitFor(Strings.getString(248) + platform);
	}

	/** Stop while the address is opened: the connection is dropped and none is returned. */
	@Test
	public void stopWhileConnecting() throws Exception {
		serve("stop.bin", 10);
		go("stop.bin", null);
		awaitIdle();
		DownloadScreen screen = AppScreens.canvas.app.downloadScreen;
		screen.downloader.cancel();
		assertNull(screen.openConnection());
	}

	/** Up to four redirects are followed, with relative and absolute Locations; a fifth is an error. */
	@Test
	public void redirects() throws Exception {
		byte[] data = serve("r4.bin", 2000);
		awaitFile(go("hop/4/r4.bin", null), data);
		serve("r5.bin", 2000);
		File file = go("hop/5/r5.bin", null);
		assertTrue(alert(Strings.getString(244)).startsWith(Strings.getString(284)));
		assertEquals(0, file.length());
	}

	/**
	 * J3 resume: a partial file is completed with Range, but not from a server without ranges, nor
	 * from one that answers the Range with the whole file.
	 */
	@Test
	public void resumeNeedsRanges() throws Exception {
		byte[] data = serve("part.bin", 10000);
		File file = go("norange/part.bin", Arrays.copyOf(data, 4000));
		assertTrue(alert(Strings.getString(244)).startsWith(Strings.getString(284)));
		assertEquals(4000, file.length());
		go("ignores/part.bin", Arrays.copyOf(data, 4000));
		assertTrue(alert(Strings.getString(244)).startsWith(Strings.getString(284)));
		awaitFile(file, Arrays.copyOf(data, 4000));
		awaitFile(go("part.bin", Arrays.copyOf(data, 4000)), data);
	}

	/** The history keeps the last 30 addresses. */
	@Test
	public void historyKeepsThirty() throws Exception {
		serve("cap.bin", 10);
		for (int i = 1; i <= 31; i++) {
			go("cap.bin?" + i, null);
			awaitIdle();
		}
		List list = historyList();
		assertEquals(30, list.size());
		assertEquals(url("cap.bin?2"), list.getString(0));
		assertEquals(url("cap.bin?31"), list.getString(29));
	}

	static List historyList() throws Exception {
		openForm();
		Emulator.command(Strings.getString(238));
		return (List) Emulator.waitFor(Strings.getString(274));
	}
}
