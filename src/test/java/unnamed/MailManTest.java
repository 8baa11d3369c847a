package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** The mail client from its start against GreenMail: one test per job of the mail part. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailManTest {
	static GreenMail mail;
	static GreenMailUser bob, alice;

	@BeforeClass
	public static void start() throws Exception {
		startWith("MailMan-1-askBeforeReceive: 1", "MailMan-1-fetchWhole: 0", "MailMan-1-autoFetchSize: 300",
				"MailMan-1-fetchTop: 1", "MailMan-1-topLines: 2", "MailMan-emailWaiting: 0", "MailMan-flashBacklight: 1");
	}

	/** Starts GreenMail with bob's and alice's mailboxes and the mail client on its ports, plus these
	 * properties. */
	static MailMan startWith(String... props) throws Exception {
		mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {
				ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
		mail.start();
		bob = mail.setUser("bob@localhost", "bob", "secret");
		alice = mail.setUser("alice@localhost", "alice", "pw2");
		String[] all = Arrays.copyOf(props, props.length + 3);
		all[props.length] = "MailMan-1-smtpPort: " + mail.getSmtp().getPort();
		all[props.length + 1] = "MailMan-1-popPort: " + mail.getPop3().getPort();
		all[props.length + 2] = "MailMan-2-popPort: " + mail.getPop3().getPort();
		return (MailMan) Emulator.start("unnamed.MailMan", all);
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	@Before
	public void menu() throws Exception {
		Emulator.waitFor("MailMan");
	}

	@Test
	public void start0ShowsMenu() throws Exception {
		List l = (List) Emulator.current();
		assertEquals(Arrays.asList("Receive", "Send", "Write"),
				Arrays.asList(l.getString(0), l.getString(1), l.getString(2)));
	}

	/** Waits until c holds; fails with what's text after Emulator.WAIT. */
	static void until(BooleanSupplier c, Supplier<String> what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + Emulator.WAIT; !c.getAsBoolean(); Thread.sleep(20))
			assertTrue(what.get(), System.currentTimeMillis() < end);
	}

	static MailJob done(MailJob b) throws InterruptedException {
		until(() -> !b.workerThread.isAlive(), () -> "the job still runs: " + b.status);
		return b;
	}

	/** Confirms the account that MailTask shows before a receive. */
	static void confirmAccount() throws Exception {
		until(() -> Emulator.current() instanceof Form && !(Emulator.current() instanceof MailJob), () -> "no MailTask");
		assertEquals("bob@localhost", Emulator.current().getTitle());
		Emulator.command("OK");
	}

	static void deliver(String subject, String body) throws Exception {
		deliver(bob, subject, body);
	}

	static void deliver(GreenMailUser to, String subject, String body) throws Exception {
		to.deliver(GreenMailUtil.newMimeMessage("From: carol@localhost\r\nTo: " + to.getEmail() + "\r\nSubject: "
				+ subject + "\r\n\r\n" + body));
	}

	/** A file in the phone's folder c/, file:///c/name. */
	static void writePhoneFile(String name, byte[] data) throws Exception {
		File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	static byte[] readFile(String name) throws Exception {
		Stream s = Stream.open(name, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[60];
		for (int n; (n = s.read(b, 0, 60)) > 0;) out.write(b, 0, n);
		s.close();
		return out.toByteArray();
	}

	static void writeFile(String name, byte[] data) throws Exception {
		Stream s = Stream.open(name, 1);
		s.write(data, 0, data.length);
		s.close();
	}

	/** Puts the contacts file on the phone and chooses its second entry in the composer. */
	static Form composeWithContact() throws Exception {
		writePhoneFile("contacts.txt", "Name\tAddress\r\nAlice\talice@localhost\r\nCarol\tcarol@localhost\r\n"
				.getBytes("UTF-16LE"));
		Emulator.select("Write");
		Form f = (Form) Emulator.waitFor("Write");
		Emulator.command("Contacts");
		List l = (List) Emulator.waitFor("Contacts");
		assertEquals(2, l.size());
		assertEquals("Carol carol@localhost", l.getString(1));
		l.setSelectedIndex(1, true);
		Emulator.command("OK");
		Emulator.waitFor("Write");
		return f;
	}

	/** J1: RETR of the small mail and DELE; TOP of the large one, which stays on the server; then
	 * the second account's mail, whose uid is also that of bob's small one. */
	@Test
	public void job1Receive() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		deliver("small", "hello bob");
		deliver("large", "line\r\n".repeat(60));
		deliver(alice, "for alice", "hello alice");
		Emulator.select("Receive");
		confirmAccount();
		MailJob b = done(Emulator.waitFor(MailJob.class));
		assertTrue(b.status, b.status.contains("Received: 2/2"));
		assertTrue(b.status, b.status.contains("Received: 1/1"));
		MessageItem a = (MessageItem) b.store.messages.first, large = (MessageItem) a.next, small = (MessageItem) large.next;
		assertEquals("for alice", a.subject);
		assertEquals(2, a.accountId);
		assertEquals("small", small.subject);
		assertTrue(new String(readFile("frms:\\" + small.fileId + ".eml")).endsWith("\r\n\r\nhello bob\r\n"));
		assertTrue(small.complete);
		assertEquals(0x800, large.ownerIdFlags & 0x800);
		assertTrue(large.truncated);
		assertTrue(new String(readFile("frms:\\" + large.fileId + ".eml")).endsWith("\r\n\r\nline\r\nline\r\n"));
		until(() -> mail.getReceivedMessages().length == 1, () -> "the small one is deleted at QUIT");
		Emulator.command("Back");
	}

	/** J2 and J6: a mail written with the composer, to an address and a contact from the phone's
	 * contacts file, with an attachment from the phone's files. */
	@Test
	public void job2SendWithContacts() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		byte[] pic = new byte[130];
		for (int i = 0; i < pic.length; i++) pic[i] = (byte) (i * 7);
		writePhoneFile("pic.jpg", pic);
		Form f = composeWithContact();
		assertEquals("Carol carol@localhost", ((StringItem) f.get(1)).getText());
		((TextField) f.get(0)).setString("alice@localhost");
		((TextField) f.get(2)).setString("Hello");
		((TextField) f.get(3)).setString("Hi there");
		((TextField) f.get(4)).setString("file:///c/pic.jpg");
		Emulator.command("Save");
		Emulator.waitFor("MailMan");
		Emulator.select("Send");
		MailJob b = done(Emulator.waitFor(MailJob.class));
		assertTrue(b.status, b.status.contains("Sent: 1"));
		assertEquals(0x200, b.store.messages.first.ownerIdFlags & 0xff00);
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);// one copy for each recipient
		assertEquals("Hello", got[0].getSubject());
		assertEquals("\"Bob\" <bob@localhost>", got[0].getHeader("From")[0].trim());
		assertEquals("carol@localhost", got[0].getRecipients(Message.RecipientType.TO)[1].toString().replaceAll(".*<|>", ""));
		MimeMultipart mp = (MimeMultipart) got[0].getContent();
		assertEquals("Hi there", mp.getBodyPart(0).getContent().toString().trim());
		assertEquals("pic.jpg", mp.getBodyPart(1).getFileName());
		assertTrue(mp.getBodyPart(1).getContentType().startsWith("image/jpeg"));
		assertArrayEquals(pic, mp.getBodyPart(1).getInputStream().readAllBytes());
		Emulator.command("Back");
	}

	/** J3 and J4: polling sees a new mail, notifies, and Poll again receives it. */
	@Test
	public void job3PollAndNotify() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		Emulator.select("Receive");
		confirmAccount();
		MailJob b = done(Emulator.waitFor(MailJob.class));
		Emulator.command("Poll");
		until(() -> b.cycles >= 1, () -> "no poll cycle");
		deliver("news", "fresh");
		until(() -> "New mail!".equals(b.status), () -> b.status);
		Emulator.command("Poll");// stops polling and receives once
		confirmAccount();
		done(b);
		assertTrue(b.status, b.status.contains("Received: 1/1"));
		assertTrue(b.mediaCtl instanceof midp2Media);// the melody, light and vibration module
		assertFalse(b.log.toString(), b.log.toString().contains("Melody"));
		assertEquals("news", ((MessageItem) b.store.messages.first).subject);
		Emulator.command("Back");
	}

	/** J5: files in the record store: write, read, delete, reuse of freed chunks, restart; an empty and an
	 * uncommitted file are deleted too. */
	@Test
	public void job5Files() throws Exception {
		byte[] a = new byte[2500], c = new byte[1500];
		Arrays.fill(a, (byte) 'a');
		Arrays.fill(c, (byte) 'c');
		writeFile("frms:\\a.bin", a);
		assertArrayEquals(a, readFile("frms:\\a.bin"));
		int chunks = FileInStore.getDataTable().rs.getNumRecords();
		Stream.delete("frms:\\a.bin");
		assertNull(Stream.open("frms:\\a.bin", 2));
		writeFile("frms:\\c.bin", c);
		assertEquals(chunks, FileInStore.getDataTable().rs.getNumRecords());// freed chunks were reused
		FileInStore.staticClinitSuperClone();// as the framework restarts the program
		Stream.staticClinitSuperClone();
		assertArrayEquals(c, readFile("frms:\\c.bin"));
		assertNull(Stream.open("frms:\\a.bin", 2));
		Stream.open("frms:\\e.bin", 1).close();// an empty file
		Stream.open("frms:\\u.bin", 1).write(a, 0, 1500);// a file never committed
		Stream.delete("frms:\\e.bin");
		Stream.delete("frms:\\u.bin");
		assertNull(Stream.open("frms:\\e.bin", 2));
		assertNull(Stream.open("frms:\\u.bin", 2));
	}
}
