/*
 * Stand-in for the multime framework's display: hands every call on to the MIDlet's MIDP Display.
 */
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class FakeDisplay {
	private final Display display;

	private FakeDisplay(Display display) {
		this.display = display;
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet) {
		return new FakeDisplay(Display.getDisplay(midlet));
	}

	public void setCurrent(Displayable d) {
		display.setCurrent(d);
	}

	public void setCurrent(Alert a, Displayable next) {
		display.setCurrent(a, next);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public void callSerially(Runnable r) {
		display.callSerially(r);
	}

	public boolean vibrate(int millis) {
		return display.vibrate(millis);
	}

	public boolean flashBacklight(int millis) {
		return display.flashBacklight(millis);
	}
}
