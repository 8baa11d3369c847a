package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import loginserver.LoginServer;

/**
 * Plain login of account 1000 (stubs/loginserver/accounts.txt) against the login server
 * stand-in, then its contact list and message screens. The steps run in order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerPlainTest {
	static LoginServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new LoginServer(0, "stubs/loginserver/accounts.txt");
		Emulator.start("jimm.Jimm", "Messenger-Port: " + server.getPort());
	}

	static List<String> entries() {
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) Emulator.current();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.size(); i++) r.add(l.getString(i));
		return r;
	}

	static void until(Object what, java.util.function.BooleanSupplier ok) throws InterruptedException {
		until(what, Emulator.WAIT, ok);
	}

	/** Waits until ok holds; the screens may change meanwhile, so a failing look counts as not yet. */
	static void until(Object what, long wait, java.util.function.BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + wait; ; Thread.sleep(50)) {
			try {
				if (ok.getAsBoolean()) return;
			} catch (RuntimeException ex) {
				// changing
			}
			if (System.currentTimeMillis() > end) throw new AssertionError(what);
		}
	}

	static void shows(List<String> entries) throws InterruptedException {
		until("the list " + entries, () -> entries().equals(entries));
	}

	/** Login, reconnect to the session server, the contact list in three parts. */
	@Test
	public void a_logsIn() throws Exception {
		Emulator.waitFor("Login");
		Emulator.command("Login");
		Emulator.waitFor("Contacts");
		until("7 entries", () -> entries().size() == 7);
	}

	/** Groups first, then contacts by name ignoring case; a group folds on select. */
	@Test
	public void b_contactOrder() throws Exception {
		shows(List.of("[Friends]", "* alice", "* Bob", "[Work]", "Carol (?)", "dave", "Eve"));
		Emulator.select("[Work]");
		shows(List.of("[Friends]", "* alice", "* Bob", "[Work]", "Eve"));
	}

	/** Stored messages reach the screens; the message sound plays until one is opened. */
	@Test
	public void c_storedMessages() throws Exception {
		Player sound = (Player) MediaDispatcher.players.get(Display.SOUND);
		assertEquals(Player.STARTED, sound.getState());
		assertEquals("http://127.0.0.1/page\nA page for you", ScreenRegistry.getScreen("1002").screen.getText(0, false));
		Emulator.select("* alice");
		MessageScreen s = Emulator.waitFor(MessageScreen.class);
		assertTrue(s.getTitle(), s.getTitle().matches("alice \\([12]/2\\)"));
		assertEquals("Hello from Alice", s.getText(0, false));
		assertEquals("Are you there?", s.getText(1, false));
		until("sound stopped", () -> sound.getState() == Player.PREFETCHED);
		Image shot = Emulator.screenshot();
		int[] px = new int[shot.getWidth() * shot.getHeight()];
		shot.getRGB(px, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		assertTrue("rows painted", Arrays.stream(px).map(p -> p & 0xFFFFFF).anyMatch(p -> p != 0xFFFFFF && p != 0xD0E0FF));
	}

	/** Details of the selected item; the newest is selected, up selects the one before. */
	@Test
	public void d_details() throws Exception {
		MessageScreen s = Emulator.waitFor(MessageScreen.class);
		Emulator.key(s.getKeyCode(MessageScreen.UP));
		until("moved up", () -> s.getSelectedIndex() == 0);
		Emulator.command("Details");
		Alert a = Emulator.waitFor(Alert.class);
		assertTrue(a.getString(), a.getString().matches("From: alice\n.*2026 ..:..\n\nHello from Alice"));
		Emulator.command("OK");
		Emulator.waitFor(MessageScreen.class);
	}

	/** Close the other screens, then this one. */
	@Test
	public void e_closeOthersThenClose() throws Exception {
		Emulator.command("Close others");
		assertFalse(ScreenRegistry.contains("1002"));
		Emulator.waitFor("alice (1/1)");
		Emulator.command("Close");
		Emulator.waitFor("Contacts");
		assertFalse(ScreenRegistry.contains("1001"));
	}

	/** The user's own text in a contact's screen, under the own-message label. */
	@Test
	public void f_ownText() throws Exception {
		ScreenRegistry.showMessage("1005", "See you at ten", ByteUtils.currentTime(false), "Eve");
		Emulator.select("Eve");
		Emulator.waitFor("Eve (1/1)");
		Emulator.command("Details");
		String details = ((Alert) Emulator.waitFor("Details")).getString();
		assertTrue(details, details.matches("By: Me\n.*\n\nSee you at ten"));
	}
}
