/*
 * Stand-in for the multime framework's MIDlet base: a plain MIDP MIDlet, so each program is a
 * MIDlet the emulator starts.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
	/** Set when the program hands the screen back to the framework; this stand-in only notes it. */
	public boolean running;

	public void setRunning(boolean running) {
		this.running = running;
	}
}
