package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on a Motorola phone (its file API stand-in). */
public class MotorolaDownloadTest extends DownloadFixture {
	@BeforeClass
	public static void startPhone() throws Exception {
		start("com.motorola.io.MotorolaFileSystem", "Moto");
	}

	/** J3: download to the default root a/ and back to the menu; a declined overwrite keeps the file. */
	@Test
	public void download() throws Exception {
		byte[] data = serve("moto.bin", 20000);
		File file = go("moto.bin", null);
		assertEquals("a/moto.bin", path);
		awaitFile(file, data);
		Emulator.waitFor(Strings.getString(182));

		serve("other.bin", 500);
		openForm();
		type(246, url("other.bin"));
		type(247, path);
		Emulator.command(Strings.getString(235));
		Emulator.waitFor(Strings.getString(330));
		Emulator.command(Strings.getString(210));
		Emulator.waitFor(Strings.getString(248) + platform);
		awaitFile(file, data);
	}
}
