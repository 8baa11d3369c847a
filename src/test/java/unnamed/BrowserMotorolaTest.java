package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The browser on a Motorola phone: its file API is found and the file manager lists its folders. */
public class BrowserMotorolaTest {
	@Test
	public void motorolaPhoneFileManager() throws Exception {
		Emulator.impl = "com.motorola.io.MotorolaFileSystem";
		Files.writeString(new File(Web.root("c"), "m.txt").toPath(), "m");
		Emulator.start("unnamed.Browser");
		assertEquals(1, AppScreens.depth);
		BrowserMenuTest.menu("Tools");
		Emulator.select("File manager");
		Emulator.waitFor("Roots");
		BrowserMenuTest.idle();
		Emulator.select("a/");
		List folder = (List) Emulator.waitFor("a/");
		assertEquals("m.txt", folder.getString(folder.size() - 1));
	}
}
