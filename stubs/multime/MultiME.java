/*
 * Stand-in for the multime framework that hosts the suite's MIDlets on a phone. Only the members
 * the programs call: class-load notices (ignored), the console, the command hook (never takes a
 * command) and plain pass-throughs to MIDP's record stores, images and resources.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
	public static PrintStream out = System.out;

	public static void classLoaded(String tag) {
	}

	public static boolean previewCommandAction(CommandListener l, Command c, Displayable d) {
		return false;
	}

	public static RecordStore openRecordStore(String name, boolean create, String tag) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name, String tag) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public static Image createImage(String path, String tag) throws IOException {
		return Image.createImage(path);
	}

	public static InputStream getResourceAsStream(Class cls, String name, String tag) {
		return cls.getResourceAsStream(name);
	}
}
