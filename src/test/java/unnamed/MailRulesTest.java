package unnamed;

import static org.junit.Assert.*;
import static unnamed.MailManTest.bob;
import static unnamed.MailManTest.mail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** The rules the mail jobs rest on: server replies, encoders, the store and the login modes. */
public class MailRulesTest {
	static MailMan app;

	@BeforeClass
	public static void start() throws Exception {
		app = MailManTest.startWith("MailMan-melodyPlay: 0", "MailMan-vibrate: 0");
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	static DataInputStream in(String s) {
		return new DataInputStream(new ByteArrayInputStream(s.getBytes()));
	}

	interface Io {
		void run() throws IOException;
	}

	static String fails(Io r) {
		try {
			r.run();
		} catch (IOException e) {
			return e.getMessage();
		}
		throw new AssertionError("no error");
	}

	@Test
	public void serverRepliesAreChecked() throws Exception {
		MailJob b = new MailJob();
		b.lineBuf = new byte[640];
		b.inBuf = new byte[128];
		b.expectOk(in("+OK 2 25\r\n"));
		assertEquals(2, b.readNumber());
		assertEquals(25, b.readNumber());
		assertEquals("-ERR no\r\n", fails(() -> b.expectOk(in("-ERR no\r\n"))));
		assertEquals("+O\r\n", fails(() -> b.expectOk(in("+O\r\n"))));
		b.expectReply(in("250-/127.0.0.1\r\n250-AUTH PLAIN LOGIN\r\n250 SMTPUTF8\r\n"), (byte) '2', (byte) '5', (byte) '0');
		assertEquals("251 forwarded\r\n", fails(() -> b.expectReply(in("251 forwarded\r\n"), (byte) '2', (byte) '5', (byte) '0')));
		assertEquals("250x\r\n", fails(() -> b.expectReply(in("250x\r\n"), (byte) '2', (byte) '5', (byte) '0')));
		b.expectOk(in("+OK x\r\n"));
		assertEquals("Bad format!", fails(() -> b.readNumber()));
	}

	@Test
	public void base64AndHeaderWords() throws Exception {
		MailJob b = new MailJob();
		b.lineBuf = new byte[640];
		for (String s : new String[] {"bob", "secret", "ab", "a", "abcd", "\u00e9t\u00e9"})
			assertEquals(Base64.getEncoder().encodeToString(s.getBytes("ISO-8859-1")), b.encodeBase64(s));
		StringBuffer bf = new StringBuffer();
		b.appendEncoded(bf, "Hello", 1);
		b.appendEncoded(bf, "|Hi there \u00e9|", MailMan.codePage(""));
		b.appendEncoded(bf, "|Gr\u00fc\u00dfe \u20ac", MailMan.codePage("UTF-8"));
		assertEquals("Hello=?ISO-8859-1?Q?|Hi=20there=20=E9|?==?UTF-8?Q?|Gr=C3=BC=C3=9Fe=20=E2=82=AC?=", bf.toString());
	}

	/** The settings' accounts are in the table once, also after a restart; accounts are chosen by
	 * their flags in record order; a deleted mail takes its file along. */
	@Test
	public void storeRoundTrips() throws Exception {
		app.menu = null;
		app.startApp();// a restart finds the accounts in the table
		EntryTable t = new EntryTable(7);
		t.load(0);
		AccountItem only = new AccountItem();
		only.ownerIdFlags = 0x10;// send only
		only.address = "send@localhost";
		t.insert(only, false);
		t.load(272);
		assertEquals("bob@localhost", ((AccountItem) t.first).address);
		assertEquals("alice@localhost", ((AccountItem) t.first.next).address);
		assertNull(t.first.next.next);
		t.load(16);
		assertEquals("send@localhost", ((AccountItem) t.first.next.next).address);
		t.remove(only);
		MailStore store = new MailStore();
		MessageItem m = new MessageItem(), n = new MessageItem();
		m.fileId = 42;
		m.lines.addElement("text");
		assertTrue(store.save(n) && store.save(m));
		Stream s = Stream.open("frms:\\42.eml", 1);
		s.write(new byte[3], 0, 3);
		s.close();
		MessageItem back = (MessageItem) new MailStore().messages.first;
		while (back.fileId != 42) back = (MessageItem) back.next;
		assertEquals("[text]", back.lines.toString());
		store.update(m, 100);
		assertSame(n, m.next);// a walker on m goes on
		assertSame(n, store.messages.first);
		assertNull(Stream.open("frms:\\42.eml", 2));
		store.update(n, 100);
	}

	/** HELO, POP3 login before SMTP, AUTH LOGIN with the POP3 login, and failed logins. */
	@Test
	public void loginModes() throws Exception {
		String[] wanted = {"Sent: 1", "Sent: 1", "Sent: 1", "-ERR", "535"};
		for (int mode = 0; mode < wanted.length; mode++) {
			EntryTable t = new EntryTable(7);
			t.load(0);
			AccountItem a = (AccountItem) t.first;
			a.authMode = new int[] {0, 1, 2, 1, 3}[mode];
			a.popPassword = mode == 3 ? "wrong" : "secret";
			a.smtpPassword = mode == 4 ? "wrong" : "secret";
			t.update(a);
			mail.purgeEmailFromAllMailboxes();
			MessageItem m = new MessageItem();
			MailJob b = send(m, "alice@localhost", "x");
			assertTrue(mode + ": " + b.status, b.status.contains(wanted[mode]));
			assertEquals(mode < 3 ? 1 : 0, mail.getReceivedMessages().length);
			app.store.update(m, 100);
		}
	}

	/** Stores m, marked for sending, to the address with the line, and runs a send to its end. */
	private static MailJob send(MessageItem m, String to, String line) throws Exception {
		m.ownerIdFlags = 0x100;
		m.to = to;
		m.lines.addElement(line);
		app.store.save(m);
		return run(true);
	}

	/** Runs a send, or else a receive, over the app's store to its end. */
	private static MailJob run(boolean send) throws Exception {
		MailJob b = new MailJob("", MailMan.display, app.store, app, send, null, null);
		b.begin();
		MailManTest.done(b);
		return b;
	}

	/** Each line of the contacts file is a pair; an empty field leaves its line out, and the last line
	 * needs no line break. */
	@Test
	public void contactsFileLines() throws Exception {
		MailManTest.writePhoneFile("contacts.txt", "Name\tAddress\r\n\tnobody@localhost\r\nAlice\talice@localhost\r\n"
				.concat("Dave\t\r\nCarol\tcarol@localhost").getBytes("UTF-16LE"));
		Object[] c = new txtContacts().load();
		assertEquals("[Alice, Carol]", c[1].toString());
		assertEquals("[alice@localhost, carol@localhost]", c[2].toString());
	}

	/** Body lines that start with a dot reach the server whole; a mail whose uid begins a known
	 * mail's uid is new. */
	@Test
	public void dotLinesAndUids() throws Exception {
		EntryTable t = new EntryTable(7);
		t.load(0);
		AccountItem a = (AccountItem) t.first;
		a.authMode = 0;
		t.update(a);
		mail.purgeEmailFromAllMailboxes();
		MessageItem m = new MessageItem(), known = new MessageItem();
		MailJob b = send(m, "bob@localhost", ".x\n.\ny");
		assertEquals(".x\r\n.\r\ny", GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim());
		known.accountId = a.accountId;
		known.ownerIdFlags = 0x810;
		known.uid = mail.getManagers().getImapHostManager().getInbox(bob).getMessageUids()[0] + "0";
		app.store.save(known);
		b = run(false);
		assertTrue(b.status, b.status.contains("Received: 1/1"));
		app.store.update((MessageItem) app.store.messages.first, 100);
		app.store.update(known, 100);
		app.store.update(m, 100);
	}

	/** A known mail marked 0x400 is deleted on the server and then here. */
	@Test
	public void markedMailIsDeleted() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		bob.deliver(GreenMailUtil.newMimeMessage("Subject: old\r\n\r\nbody"));
		EntryTable t = new EntryTable(7);
		t.load(0);
		((AccountItem) t.first).keepOnServer = true;
		t.update(t.first);
		MailStore store = app.store;
		run(false);
		MessageItem m = (MessageItem) store.messages.first;
		assertEquals("old", m.subject);
		assertEquals(1, mail.getReceivedMessages().length);
		m.ownerIdFlags |= 0x400;
		run(false);
		MailManTest.until(() -> mail.getReceivedMessages().length == 0, () -> "not deleted on the server");
		assertNotSame(m, store.messages.first);
		assertNull(Stream.open("frms:\\" + m.fileId + ".eml", 2));
	}
}
