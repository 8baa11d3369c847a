package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.FakeMIDlet;

/** The browser on a Siemens phone run by a host (mode 3): its file API is found, and it hands over. */
public class BrowserSiemensTest {
	@Test
	public void siemensPhoneAndHandOver() throws Exception {
		Emulator.impl = "com.siemens.mp.io.file.SiemensFileSystem";
		Web.root("c");
		FakeMIDlet midlet = (FakeMIDlet) Emulator.start("unnamed.Browser", "Browser-Mode: 3");
		assertEquals(2, AppScreens.fileApi);
		BrowserMenuTest.menu("Tools");
		Emulator.select("File manager");
		List roots = (List) Emulator.waitFor("Roots");
		assertEquals("0:/", roots.getString(0));
		Emulator.command("Cancel");
		Emulator.waitFor("Tools");
		Emulator.select("Back");
		Emulator.waitFor("Menu");
		Emulator.select("Hand over to host");
		for (int i = 0; i < 100 && !midlet.running; i++) Thread.sleep(50);
		assertTrue(midlet.running);
	}
}
