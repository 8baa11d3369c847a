package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.AfterClass;

/**
 * The download tests' web server and steps. Jetty on 127.0.0.1 serves the folder www with Range
 * support at /, the same files without it at /norange/, and at /ignores/ with "Accept-Ranges:
 * bytes" but the Range dropped, as by a proxy, so the whole file comes; /hop/N/name redirects N
 * times (relative Locations, the last one absolute) to /name.
 */
public abstract class DownloadFixture {
	static final File WWW = new File("target/www");
	static Server server;
	static Form form;
	static String platform;
	static Browser browser;
	/** The save path of the last Go. */
	static String path;
	static int port;

	/** Starts the server and the browser as the phone with this file API (MicroEmulator --impl). */
	static void start(String impl, String platform) throws Exception {
		DownloadFixture.platform = platform;
		WWW.mkdirs();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ContextHandler noRange = new ContextHandler(files(false), "/norange");
		Handler hops = new Handler.Abstract() {
			public boolean handle(Request request, Response response, Callback callback) {
				String[] part = Request.getPathInContext(request).split("/");
				if (part.length != 4 || !part[1].equals("hop")) return false;
				int n = Integer.parseInt(part[2]);
				response.setStatus(302);
				response.getHeaders().put("Location", n > 1 ? "../" + (n - 1) + "/" + part[3] : url(part[3]));
				callback.succeeded();
				return true;
			}
		};
		Handler ignores = new Handler.Wrapper(files(true)) {
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				HttpFields headers = HttpFields.build(request.getHeaders()).remove("Range");
				return super.handle(new Request.Wrapper(request) {
					public HttpFields getHeaders() {
						return headers;
					}
				}, response, callback);
			}
		};
		server.setHandler(new Handler.Sequence(hops, noRange, new ContextHandler(ignores, "/ignores"), new ContextHandler(files(true), "/")));
		server.start();
		port = connector.getLocalPort();
		Emulator.impl = impl;
		browser = (Browser) Emulator.start("unnamed.Browser");
	}

	private static ResourceHandler files(boolean ranges) {
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.root().newResource(WWW.getAbsoluteFile().toPath()));
		files.setAcceptRanges(ranges);
		return files;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static String url(String path) {
		return "http://127.0.0.1:" + port + "/" + path;
	}

	/** Puts a file of random bytes on the server and returns them. */
	static byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(new File(WWW, name).toPath(), data);
		return data;
	}

	/** The emulator's folder for a path on the phone (roots c/ and e/; Siemens 0:/, Motorola a/ are c/). */
	static File phoneFile(String path) {
		return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path.replaceFirst("^(0:|a)/", "c/"));
	}

	/** From the page view: Menu, Downloads, Download manager; returns the download form. */
	static Form openForm() throws Exception {
		if (!Strings.getString(182).equals(Emulator.current().getTitle())) {
			AppScreens.setDisplay(AppScreens.canvas);
			Emulator.waitFor(MenuCanvas.class);
			Emulator.command(Strings.getString(196));
			// the menu opens on the list last shown
			if (!Strings.getString(182).equals(Emulator.waitFor(List.class).getTitle())) {
				Emulator.select(Strings.getString(182));
				Emulator.waitFor(Strings.getString(182));
			}
		}
		Emulator.select(Strings.getString(188));
		return form = (Form) Emulator.waitFor(Strings.getString(248) + platform);
	}

	/**
	 * Opens the form, types the address (the path follows it) and chooses Go, with auto-return on
	 * and background off. With a partial file, that is put at the path and resume is ticked;
	 * without, the path is cleared. Returns the file at the path.
	 */
	static File go(String address, byte[] partial) throws Exception {
		openForm();
		type(246, url(address));
		tick(249, 0, partial != null);
		tick(254, 0, true);
		tick(254, 1, false);
		File file = phoneFile(path = text(247));
		file.delete();
		if (partial != null) Files.write(file.toPath(), partial);
		Emulator.command(Strings.getString(235));
		return file;
	}

	/** Types into the form's text field labelled with string n, as the user would. */
	static void type(int label, String text) {
		TextField field = (TextField) item(label);
		field.setString(text);
		field.notifyStateChanged();
	}

	static void tick(int label, int index, boolean on) {
		ChoiceGroup group = (ChoiceGroup) item(label);
		group.setSelectedIndex(index, on);
		group.notifyStateChanged();
	}

	static Item item(int label) {
		for (int i = 0; i < form.size(); i++) {
			if (Strings.getString(label).equals(form.get(i).getLabel())) return form.get(i);
		}
		throw new AssertionError("no item " + Strings.getString(label) + " on " + form.getTitle());
	}

	static String text(int label) {
		return ((TextField) item(label)).getString();
	}

	/**
	 * Ends the browser and starts it again in this JVM as the host does: destroyApp, the static
	 * resets of the classes that keep state across the restart, startApp.
	 */
	static void restart() {
		browser.destroyApp(true);
		Browser.staticSuperCleaningRoutine();
		Browser.staticClinitSuperClone();
		DownloadScreen.staticClinitSuperClone();
		browser.startApp();
	}

	/** Waits until no download runs. */
	static void awaitIdle() throws Exception {
		for (long end = System.currentTimeMillis() + Emulator.WAIT; DownloadScreen.loading;) {
			assertTrue("download still running", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until the download ends and checks that the file has the data. */
	static void awaitFile(File file, byte[] data) throws Exception {
		awaitIdle();
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	/** Waits for an alert with this title and returns its text. */
	static String alert(String title) throws Exception {
		for (long end = System.currentTimeMillis() + Emulator.WAIT;; Thread.sleep(50)) {
			Displayable d = Emulator.current();
			if (d instanceof Alert && title.equals(d.getTitle())) return ((Alert) d).getString();
			assertTrue("no alert '" + title + "', current: " + d.getTitle(), System.currentTimeMillis() < end);
		}
	}
}
