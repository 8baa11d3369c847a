package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Shows an account before its mail is received, with its POP3 password to confirm or type in;
 * OK keeps the password in the account and hands control back to the owner.
 */
class MailTask implements CommandListener {

	MailJob owner;
	AccountItem acc;
	TextField password;

	/** The two numbers (0, 3 at the call) are not explained by the caller; they are unused. */
	MailTask(AccountItem acc, int a, int b) {
		this.acc = acc;
	}

	void show(FakeDisplay d, Displayable back) {
		Form f = new Form(acc.address);
		f.append(new StringItem(MailMan.getText("mt01"), acc.popUser + "@" + acc.popHost));
		f.append(password = new TextField(MailMan.getText("mt02"), acc.popPassword, 64, TextField.PASSWORD));
		f.addCommand(new Command(MailMan.getText("mt03"), Command.OK, 1));
		f.setCommandListener(this);
		d.setCurrent(f);
	}

	public void commandAction(Command c, Displayable d) {
		acc.popPassword = password.getString();
		owner.refresh(0);
	}

	static {
		MultiME.classLoaded("MailTask");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("MailTask");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
