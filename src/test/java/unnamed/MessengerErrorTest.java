package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import loginserver.LoginServer;

/** Job 2: login progress; a failed login ends in an error shown to the user, and the login form comes back. */
public class MessengerErrorTest {
	@Test
	public void wrongPasswordThenSilentServer() throws Exception {
		LoginServer server = new LoginServer(0, "stubs/loginserver/accounts.txt");
		Emulator.start("jimm.Jimm", "Messenger-Port: " + server.getPort(), "Messenger-Password: wrong");
		Emulator.waitFor("Login");
		Emulator.command("Login");
		assertEquals("Error 111 (5)", ((Alert) Emulator.waitFor("Login failed")).getString());
		Emulator.command("OK");

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Form login = Emulator.waitFor(Form.class);
			((TextField) login.get(3)).setString(String.valueOf(silent.getLocalPort()));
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
