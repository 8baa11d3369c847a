package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The download manager on a Siemens phone (its file API stand-in). */
public class SiemensDownloadTest extends DownloadFixture {
	@BeforeClass
	public static void startPhone() throws Exception {
		start("com.siemens.mp.io.file.SiemensFileSystem", "Siem");
	}

	/**
	 * J3: resume on the default root 0:/, refused when the server answers the Range with the whole
	 * file; then overwrite, ending in the done alert.
	 */
	@Test
	public void download() throws Exception {
		byte[] data = serve("siem.bin", 20000);
		File file = go("siem.bin", Arrays.copyOf(data, 7000));
		assertEquals("0:/siem.bin", path);
		awaitFile(file, data);
		go("ignores/siem.bin", Arrays.copyOf(data, 7000));
		assertTrue(alert(Strings.getString(244)).startsWith(Strings.getString(284)));
		awaitFile(file, Arrays.copyOf(data, 7000));

		openForm();
		type(246, url("siem.bin"));
		tick(249, 0, false);
		tick(254, 0, false);
		Emulator.command(Strings.getString(235));
		Emulator.waitFor(Strings.getString(330));
		Emulator.command(Strings.getString(209));
		assertEquals(Strings.getString(281), alert(Strings.getString(264)));
		awaitFile(file, data);
	}
}
