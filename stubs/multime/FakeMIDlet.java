/*
 * Stand-in for the multime framework's MIDlet base: a plain MIDP MIDlet, so each program is a
 * MIDlet the emulator starts.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
