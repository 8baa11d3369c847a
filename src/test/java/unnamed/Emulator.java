package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs one MIDlet of the suite in MicroEmulator (headless, in this JVM) and acts on its screens
 * as a user would: commands, list choices and keys. The suite's JAD gives the application
 * properties; a test may override some of them.
 */
public final class Emulator {
	public static final long WAIT = 15000;
	/** The phone's file API, MicroEmulator's --impl: JSR-75 unless a test sets another before start. */
	public static String impl = "org.microemu.cldc.file.FileSystem";

	/** Starts the MIDlet class with the suite's properties, each override a "Key: value" line. */
	public static MIDlet start(String midletClass, String... overrides) throws Exception {
		File jad = File.createTempFile("suite", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(new File("suite.jad").toPath())) {
			boolean replaced = false;
			for (String o : overrides) {
				replaced |= line.startsWith(o.substring(0, o.indexOf(':') + 1));
			}
			if (!replaced) text.append(line).append('\n');
		}
		for (String o : overrides) text.append(o).append('\n');
		try (FileWriter w = new FileWriter(jad)) {
			w.write(text.toString());
		}
		final String[] args = {"--rms", "memory", "--appclassloader", "system",
				"--impl", impl, midletClass, "--propertiesjad", jad.getPath()};
		Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// Display.getDisplay is not thread-safe: ask only once the MIDlet has made its display.
			if (m != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
					&& Display.getDisplay(m).getCurrent() != null) return m;
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet showed no screen");
	}

	public static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits until the current screen's title contains the text, and returns the screen. */
	public static Displayable waitFor(String title) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		Displayable d = null;
		while (System.currentTimeMillis() < end) {
			d = current();
			if (d != null && d.getTitle() != null && d.getTitle().indexOf(title) >= 0) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen titled '" + title + "', current: "
				+ (d == null ? null : d.getClass().getName() + " '" + d.getTitle() + "'"));
	}

	/** Waits until the current screen is of the given class, and returns it. */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d)) return type.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown, current: " + current());
	}

	/** Chooses the command with this label on the current screen, as the soft keys would. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		for (Object o : (Vector<?>) call(d, "getCommands")) {
			Command c = (Command) o;
			if (label.equals(c.getLabel())) {
				fire(d, c);
				return;
			}
		}
		throw new AssertionError("no command '" + label + "' on '" + d.getTitle() + "'");
	}

	/** Chooses the entry with this text on the current list and selects it. */
	public static void select(String item) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (item.equals(list.getString(i))) {
				list.setSelectedIndex(i, true);
				// The list's own select command when it has one, as the phone's select key fires it.
				java.lang.reflect.Field sel = List.class.getDeclaredField("selCommand");
				sel.setAccessible(true);
				fire(list, sel.get(list) != null ? (Command) sel.get(list) : List.SELECT_COMMAND);
				return;
			}
		}
		throw new AssertionError("no entry '" + item + "' in '" + list.getTitle() + "'");
	}

	/** Presses and releases a key on the current screen. */
	public static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Paints the current screen into an image, in turn with the emulator's own painting. */
	public static Image screenshot() throws InterruptedException {
		Displayable d = current();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
			painted.countDown();
		});
		painted.await(5, java.util.concurrent.TimeUnit.SECONDS);
		return img;
	}

	private static void fire(Displayable d, Command c) throws Exception {
		CommandListener l = (CommandListener) call(d, "getCommandListener");
		l.commandAction(c, d);
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}
}
