package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.MessengerPlainTest.entries;
import static unnamed.MessengerPlainTest.shows;
import static unnamed.MessengerPlainTest.until;

import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import loginserver.LoginServer;

/**
 * Keyed login (flag 144) of account 2000, whose notices the server sends after the login (one
 * from a sender not in its list); then the authorisation commands and closing all screens. The
 * steps run in order on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerKeyedTest {
	static LoginServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new LoginServer(0, "stubs/loginserver/accounts.txt");
		Emulator.start("jimm.Jimm", "Messenger-Port: " + server.getPort(), "Messenger-Flags: 144=1",
				"Messenger-User: 2000", "Messenger-Password: letmein");
	}

	/**
	 * Jobs 1 (keyed) and 8: the login completes; a notice for a hidden screen blinks the title.
	 * Zoe's granted notice clears her "(?)"; the unknown sender 1003 is listed at the top level.
	 */
	@Test
	public void a_logsInAndBlinks() throws Exception {
		Emulator.waitFor("Login");
		Emulator.command("Login");
		Emulator.waitFor("* Zoe");
		Emulator.waitFor("Contacts");
		shows(List.of("[Team]", "* Alice", "* Zoe", "* 1003"));
	}

	/** Status notices of types 3, 2 (declined, granted) and 1 in the contacts' screens. */
	@Test
	public void b_statusNotices() throws Exception {
		MessageScreen alice = ScreenRegistry.getScreen("1001").screen;
		assertEquals("1001 asks for authorisation: Please add me", alice.getText(0, false));
		assertEquals("Authorisation declined by 1001. Reason: Not now", alice.getText(1, false));
		assertEquals("You were added to the contact list of 1001", alice.getText(2, false));
		assertEquals("Authorisation granted by 1002.", ScreenRegistry.getScreen("1002").screen.getText(0, false));
		Emulator.select("* 1003");
		assertEquals("1003 asks for authorisation: May I add you", ((MessageScreen) Emulator.waitFor("1003 (")).getText(0, false));
		Emulator.command("Back");
		Emulator.waitFor("Contacts");
	}

	/** Grant, decline and request (the reasons typed, one empty) go out through Sender; the server records them. */
	@Test
	public void c_authorisation() throws Exception {
		((javax.microedition.lcdui.List) Emulator.current()).setSelectedIndex(1, true);
		Emulator.command("Grant authorisation");
		for (String c : new String[] { "Decline authorisation", "Request authorisation" }) {
			Emulator.waitFor("Sent");
			Emulator.waitFor("Contacts");
			Emulator.command(c);
			((TextBox) Emulator.waitFor("Reason")).setString(c.startsWith("D") ? "Nein – später" : "");
			Emulator.command("Send");
		}
		until("recorded " + server.sent, () -> server.sent.size() == 3);
		assertEquals(List.of("reply 2000 1001 yes", "reply 2000 1001 no Nein – später", "request 2000 1001"), server.sent);
	}

	/** Close all screens. */
	@Test
	public void d_closeAll() throws Exception {
		Emulator.waitFor("Contacts");
		Emulator.select("* Alice");
		Emulator.waitFor("Alice (");
		Emulator.command("Close all");
		Emulator.waitFor("Contacts");
		assertFalse(ScreenRegistry.contains("1001") || ScreenRegistry.contains("1002"));
		shows(List.of("[Team]", "Alice", "* Zoe", "1003"));
	}
}
