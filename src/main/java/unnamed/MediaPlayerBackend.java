package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;

/**
 * Melody, vibration and backlight for the notification. open flags: 1 = a bundled resource;
 * control bits: 1 start, 2 stop, 8 close. getStatus bit 1: a player exists.
 */
interface MediaPlayerBackend {
	void open(String locator, int flags) throws IOException, MediaException;

	int getStatus();

	void control(int bits);

	void vibrate(int ms);

	void flashBacklight(int ms);
}
