package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The messenger starts and shows its login form, filled from the application properties. */
public class MessengerStartTest {
	@Test
	public void showsLoginForm() throws Exception {
		Emulator.start("jimm.Jimm");
		Form f = (Form) Emulator.waitFor("Login");
		assertEquals("1000", ((TextField) f.get(0)).getString());
		assertEquals("127.0.0.1", ((TextField) f.get(2)).getString());
		assertEquals("7190", ((TextField) f.get(3)).getString());
	}
}
