/*
 * MIDlet lifecycle handler that builds one shared MenuCanvas on the first start and reattaches it
 * on later starts. On destroy it saves the session data, shuts Strings down and writes the
 * download history if it changed. A pending auto-save is flushed on pause and on each screen
 * refresh.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * MIDlet entry point. Builds the main canvas on the first start and forwards
 * the lifecycle events to it.
 */
public class Browser extends FakeMIDlet {
	public FakeDisplay	display;
	public boolean		paused;
	public static MenuCanvas	canvas;
	public static boolean	firstRun;

	static {
		MultiME.classLoaded("Browser");
		firstRun = true;
	}

	public final void startApp() {
		display = FakeDisplay.getDisplay(this);

		// A non-null static canvas means the one-time setup already ran, so only the display
		// reference is renewed before the canvas is shown again.
		if (canvas != null) {
			// Resuming: reuse the existing canvas.
			canvas.display = display;
			refreshScreen(false);
			if (paused) paused = false;
			canvas.repaint();
			display.setCurrent(canvas);
			return;
		}

		if (paused) {
			// The canvas has not been built yet; only clear the flag.
			paused = false;
			return;
		}

		if (!firstRun) return;
		firstRun = false;

		// One-time initialisation guarded by the static flag above.
		Strings.attach(this);
		Strings.prepare();
		Strings.setup();
		canvas = new MenuCanvas(this);

		refreshScreen(false);

		canvas.init();

		if (Strings.runInline) {
			// Calling run() directly, not start(), runs the canvas on the current thread before
			// startApp returns.
			new Thread(canvas).run();
		} else {
			display.callSerially(canvas);
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null && canvas.session != null) {
			Strings.saveState(canvas.session.data);
		}
		Strings.exiting = true;
		// Re-arms the one-time initialisation guard checked in startApp.
		firstRun = true;
		Strings.shutdown();
		if (DownloadScreen.historyDirty) {
			DownloadScreen.saveHistory();
		}
	}

	public final void pauseApp() {
		paused = true;
		flushPending();
	}

	public final void refreshScreen(boolean immediate) {
		flushPending();
	}

	private void flushPending() {
		if (AutoSaver.pending) {
			AutoSaver.pending = false;
			AutoSaver.save(false);
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("Browser");
		firstRun = true;
	}

	/**
	 * Unlike the static initialiser, this leaves firstRun false.
	 */
	public static void staticSuperCleaningRoutine() {
		canvas = null;
		firstRun = false;
	}
}
