package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import loginserver.LoginServer;

/** Login progress; a failed login ends in an error shown to the user, and the login form comes back. */
public class MessengerErrorTest {
	/** Chooses Login on the phone's event thread, as its soft key does; the error stays until OK, then the login form is back. */
	static void loginFails(String error) throws Exception {
		javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		d.callSerially(() -> {
			try {
				Emulator.command("Login");
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
		});
		Alert a = (Alert) Emulator.waitFor("Login failed");
		CountDownLatch shown = new CountDownLatch(1);
		d.callSerially(shown::countDown); // the screens asked for before it are shown by now
		shown.await();
		assertSame(a, Emulator.current());
		assertEquals(error, a.getString());
		Emulator.command("OK");
		MessengerPlainTest.until("the login form", () -> "Login".equals(Emulator.current().getTitle()));
	}

	@Test
	public void failedLoginsThenSilentServer() throws Exception {
		LoginServer server = new LoginServer(0, "stubs/loginserver/accounts.txt");
		Emulator.start("jimm.Jimm", "Messenger-Port: " + server.getPort(), "Messenger-Password: wrong");
		Form login = (Form) Emulator.waitFor("Login");
		TextField password = (TextField) login.get(1), port = (TextField) login.get(3);
		String closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = String.valueOf(s.getLocalPort());
		}
		for (int i = 0; i < 3; i++) {
			loginFails("Error 111 (5)");
			password.setString("");
			loginFails("Error 117 (0)");
			password.setString("wrong");
			port.setString(closed);
			loginFails("Error 100 (1)");
			port.setString(String.valueOf(server.getPort()));
		}

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port.setString(String.valueOf(silent.getLocalPort()));
			Emulator.command("Login");
			Socket s = silent.accept();
			Gauge progress = (Gauge) ((Form) Emulator.waitFor("Logging in")).get(0);
			MessengerPlainTest.until("stage 0 shown", () -> progress.getValue() == 12);
			MessengerPlainTest.until("timed out", 30000, () -> "Login failed".equals(Emulator.current().getTitle()));
			assertEquals("Error 118 (0)", ((Alert) Emulator.current()).getString());
			s.close();
		}
	}
}
