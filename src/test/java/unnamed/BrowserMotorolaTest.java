package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The browser on a Motorola phone: its file API is found, the file manager lists its folders, and
 * a file moved into its own folder stays.
 */
public class BrowserMotorolaTest {
	@Test
	public void motorolaPhoneFileManager() throws Exception {
		Emulator.impl = "com.motorola.io.MotorolaFileSystem";
		Files.writeString(new File(Web.root("c"), "m.txt").toPath(), "m");
		Emulator.start("unnamed.Browser");
		assertEquals(1, AppScreens.fileApi);
		BrowserMenuTest.menu("Tools");
		Emulator.select("File manager");
		Emulator.waitFor("Roots");
		BrowserMenuTest.idle();
		Emulator.select("a/");
		List folder = (List) Emulator.waitFor("a/");
		assertEquals("m.txt", folder.getString(folder.size() - 1));
		folder.setSelectedIndex(folder.size() - 1, true);
		Emulator.command("Move");
		Emulator.waitFor(Alert.class);
		Emulator.command("OK");
		Emulator.waitFor(List.class);
		Emulator.command("Paste");
		assertEquals("m", Files.readString(new File(Web.root("c"), "m.txt").toPath()));
	}
}
