/*
 * Drives LoginSession through its login stages without a network and checks its frame codec and
 * error codes. Each test gets a fresh recording Fake, installed as NetworkManager.connection, with
 * FeatureFlags and MediaDispatcher statics reset. Server messages are built by hand (wire, blocks,
 * part, item) and fed straight into handleMessage. The tests then read what the session sent or
 * opened, its progress and the code/detail pair of any ProtocolException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules the login rests on: frames, each stage's error paths, the timeout. */
public class LoginRulesTest {
	/**
	 * Keeps every sent Record and opened address for later asserts; receive throws, so no test may
	 * let the session read on its own.
	 */
	static class Fake extends NetworkManager.Connection {
		final List<Record> sent = new ArrayList<>();
		final List<String> opened = new ArrayList<>();
		public void open(String a) { opened.add(a); }
		public void send(Record r) { sent.add(r); }
		public Record receive() { throw new UnsupportedOperationException(); }
		public void close() {}
	}

	Fake net;

	@Before
	public void fresh() {
		// A new Fake per test, so indexes into sent and opened count only this test's traffic.
		net = new Fake();
		NetworkManager.connection = net;
		// Resets static state, so a flag such as 144 or roster entries from one test cannot leak
		// into the next.
		FeatureFlags.staticClinitSuperClone();
		MediaDispatcher.staticClinitSuperClone();
	}

	/**
	 * Keeps only the low eight bits of each value, so bytes(0, 300) gives 0, 44.
	 */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/** Blocks of short tag, short length, value; values are Strings or byte[]. */
	static byte[] blocks(Object... tv) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < tv.length; i += 2) {
			byte[] v = tv[i + 1] instanceof String ? ((String) tv[i + 1]).getBytes() : (byte[]) tv[i + 1];
			// Tag and length are both two bytes, high byte first: blocks(1, "n") gives 0, 1, 0, 1,
			// 'n'. Values longer than 65535 bytes would be cut.
			b.writeBytes(bytes((Integer) tv[i] >> 8, (Integer) tv[i], v.length >> 8, v.length));
			b.writeBytes(v);
		}
		return b.toByteArray();
	}

	static Record wire(int channel, byte[] body) throws ProtocolException {
		byte[] f = new byte[6 + body.length];
		// Header of six bytes: fixed first byte 42, channel, two bytes left zero, then the body
		// length high byte first. A 300-byte body puts 1 in f[4] and 44 in f[5].
		f[0] = 42;
		f[1] = (byte) channel;
		f[5] = (byte) body.length;
		f[4] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, f, 6, body.length);
		return NetworkManager.parse(f);
	}

	/**
	 * An empty channel 1 frame, which opens each login stage.
	 */
	static Record greeting() throws ProtocolException {
		return wire(1, new byte[0]);
	}

	static void fails(LoginSession s, Record r, int code, int detail) {
		try {
			s.handleMessage(r);
			// fail throws an AssertionError, which is not an Exception, so it passes this catch
			// and fails the test.
			fail("no error");
		} catch (Exception ex) {
			// Any other exception fails with ClassCastException. The progress check shows that
			// every error resets the session to 0.
			ProtocolException p = (ProtocolException) ex;
			assertEquals(code + "/" + detail, p.code + "/" + p.detail);
			assertEquals(0, s.getProgress());
		}
	}

	/**
	 * Account "2000" against host "h" port "1"; the opened list later shows these joined as "h:1".
	 */
	LoginSession connected(String password) throws ProtocolException {
		LoginSession s = new LoginSession("2000", password, "h", "1");
		s.connect();
		return s;
	}

	/** Plain login up to stage 5 (the contact list). */
	LoginSession atList() throws ProtocolException {
		LoginSession s = connected("pw");
		s.handleMessage(greeting());
		// Channel 4 reply carrying tag 1 (the account), tag 5 (next address) and tag 6 (key), as
		// the plain path expects.
		s.handleMessage(wire(4, blocks(1, "2000", 5, "127.0.0.1:2", 6, "key")));
		s.handleMessage(greeting());
		s.handleMessage(new Packet());
		assertEquals(75, s.getProgress());
		return s;
	}

	static FamilyPacket part(int mode, byte[] items, int count, byte[] tail) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Item count as three bytes, high bytes zero, so counts stay under 256; tail follows the
		// items.
		b.writeBytes(bytes(0, 0, count));
		b.writeBytes(items);
		b.writeBytes(tail);
		FamilyPacket p = new FamilyPacket(0x13, 6, 0, new byte[0], b.toByteArray());
		p.mode = mode;
		return p;
	}

	static byte[] item(String name, int group, int id, int type, byte[] props) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(bytes(0, name.length()));
		b.writeBytes(name.getBytes());
		// Group, id, type and props length each as two bytes with a zero high byte, so each must
		// be below 256.
		b.writeBytes(bytes(0, group, 0, id, 0, type, 0, props.length));
		b.writeBytes(props);
		return b.toByteArray();
	}

	@Test
	public void framesParseAndSerialise() throws Exception {
		// The first pass parses the handmade frame; the second proves serialize writes what parse
		// reads back.
		Packet data = (Packet) wire(4, blocks(1, "n", 5, "h:1", 6, bytes(7, 8)));
		Packet again = (Packet) NetworkManager.parse(data.serialize());
		assertEquals(1, again.getType());
		assertEquals("h:1", again.getLabel());
		assertArrayEquals(bytes(7, 8), again.getPayload());
		Packet error = (Packet) wire(4, blocks(4, "bad", 8, bytes(0, 5)));
		assertEquals(5, ((Packet) NetworkManager.parse(error.serialize())).getId());
		assertEquals(3, ((Packet) NetworkManager.parse(new Packet().serialize())).getType());

		FamilyPacket p = new FamilyPacket(0x13, 6, 9, new byte[0], bytes(1, 2, 3));
		p.mode = 1;
		FamilyPacket q = (FamilyPacket) NetworkManager.parse(p.serialize());
		assertEquals("19/6/1/9", q.family + "/" + q.subtype + "/" + q.mode + "/" + q.requestId);
		assertArrayEquals(bytes(1, 2, 3), q.getPayload());
		assertEquals(1, ((LoginRequest) NetworkManager.parse(new LoginRequest().serialize())).getType());
		assertEquals(2, ((LoginRequest) NetworkManager.parse(new LoginRequest("u", "p").serialize())).getType());
		assertEquals(3, ((LoginRequest) NetworkManager.parse(new LoginRequest(bytes(1)).serialize())).getType());
		IncomingPacket i = (IncomingPacket) NetworkManager.parse(new IncomingPacket(0, "2000", 65, new byte[0], bytes(4)).serialize());
		assertEquals("2000/65/4", i.owner + "/" + i.code + "/" + i.getPayload()[0]);

		// The short at offset 2 goes up by one with each serialized frame.
		byte[] f1 = new Packet().serialize(), f2 = new Packet().serialize();
		assertEquals(1, ByteUtils.readShort(f2, 2) - ByteUtils.readShort(f1, 2));
		// Each case holds a body and its expected detail. The first declares length 9 but carries
		// one byte; the second has tag 8 next to tag 1.
		for (Object[] bad : new Object[][] { { bytes(0, 1, 0, 9, 1), 0 }, { blocks(1, "n", 8, bytes(0, 1)), 2 } }) {
			try {
				wire(4, (byte[]) bad[0]);
				fail("parsed");
			} catch (ProtocolException ex) {
				// code*10+detail compares both in one assert: 135 and 2 give 1352.
				assertEquals(135 * 10 + (Integer) bad[1], ex.code * 10 + ex.detail);
			}
		}
	}

	@Test
	public void plainLoginErrors() throws Exception {
		try {
			connected("");
			fail("connected");
		} catch (ProtocolException ex) {
			assertEquals(117, ex.code);
		}
		// Pairs of server error id and the code it must raise; the detail is always the server id.
		int[][] codes = { { 1, 110 }, { 4, 111 }, { 8, 112 }, { 21, 113 }, { 29, 114 }, { 3, 100 } };
		for (int[] c : codes) {
			LoginSession s = connected("pw");
			s.handleMessage(greeting());
			// After the greeting the plain path has sent a type 2 request, the kind
			// LoginRequest(user, password) makes.
			assertEquals(2, ((LoginRequest) net.sent.get(net.sent.size() - 1)).getType());
			fails(s, wire(4, blocks(4, "no", 8, bytes(0, c[0]))), c[1], c[0]);
		}
	}

	@Test
	public void keyedLoginSignsAndErrors() throws Exception {
		// With flag 144 at 1 the greeting is answered by the keyed path, which stops at 25 instead
		// of sending a password.
		FeatureFlags.setValue(144, 1);
		LoginSession s = connected("pw");
		s.handleMessage(greeting());
		assertEquals(25, s.getProgress());
		s.handleMessage(new FamilyPacket(23, 7, 0, new byte[0], bytes(0, 3, '1', '2', '3')));
		byte[] reply = ((FamilyPacket) net.sent.get(net.sent.size() - 1)).getPayload();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// Expected signature: MD5 over key "123", then password "pw", then ByteUtils.signKey.
		md5.update("123pw".getBytes());
		byte[] sig = md5.digest(ByteUtils.signKey);
		// Reply: tag 1 with length 4 and "2000", then tag 37 with length 16, followed by the 16
		// digest bytes.
		assertArrayEquals(bytes(0, 1, 0, 4, '2', '0', '0', '0', 0, 37, 0, 16), Arrays.copyOf(reply, 12));
		assertArrayEquals(sig, Arrays.copyOfRange(reply, 12, 28));

		// The redirect opens a second connection to tag 5's address and lifts progress to 50.
		s.handleMessage(new FamilyPacket(23, 3, 0, new byte[0], blocks(5, "127.0.0.1:2", 6, "k")));
		assertEquals(List.of("h:1", "127.0.0.1:2"), net.opened);
		assertEquals(50, s.getProgress());

		// A wrong subtype, a key length cut short and a length of 3 with only 2 key bytes all end
		// in 100/0.
		FamilyPacket[] bad1 = { new FamilyPacket(23, 8, 0, new byte[0], bytes(0, 0)), new FamilyPacket(23, 7, 0, new byte[0], bytes(0)),
				new FamilyPacket(23, 7, 0, new byte[0], bytes(0, 3, 1, 2)) };
		for (FamilyPacket p : bad1) {
			LoginSession k = connected("pw");
			k.handleMessage(greeting());
			fails(k, p, 100, 0);
		}
		// After a valid key, a broken block gives 100/0 while an error block with id 5 gives
		// 111/5.
		Object[][] bad2 = { { bytes(0, 5, 0, 9, 1), 100, 0 }, { blocks(8, bytes(0, 5)), 111, 5 } };
		for (Object[] b : bad2) {
			LoginSession k = connected("pw");
			k.handleMessage(greeting());
			k.handleMessage(new FamilyPacket(23, 7, 0, new byte[0], bytes(0, 1, 'x')));
			fails(k, new FamilyPacket(23, 3, 0, new byte[0], (byte[]) b[0]), (Integer) b[1], (Integer) b[2]);
		}
	}

	@Test
	public void listAndStoredMessageErrors() throws Exception {
		// Tail 0, 0, 0, 1 is the list time, read later as 1.
		byte[] tail = bytes(0, 0, 0, 1);
		byte[] contact = item("1001", 1, 1, 0, blocks(0x131, "Al"));
		// Each malformed list payload and the detail its 115 error carries, from an empty payload
		// (0) to a tag 0x131 block that claims 9 bytes but has none (4).
		Object[][] bad = { { bytes(0, 0), 0 }, { bytes(0, 0, 1), 1 }, { bytes(0, 0, 1, 0, 9, 'x'), 2 },
				{ part(0, contact, 1, bytes(0, 0, 1)).getPayload(), 6 },
				{ part(0, item("1001", 1, 1, 0, bytes(1, 49, 0, 9)), 1, tail).getPayload(), 4 } };
		for (Object[] b : bad) fails(atList(), new FamilyPacket(0x13, 6, 0, new byte[0], (byte[]) b[0]), 115, (Integer) b[1]);

		LoginSession s = atList();
		// Mode 1 keeps the session at 75; the mode 0 part that follows is what moves it to 87.
		s.handleMessage(part(1, item("Friends", 1, 0, 1, new byte[0]), 1, tail));
		assertEquals(75, s.getProgress());
		// An empty 0x66 block sets flag 2 on the contact; the group and the contact make two
		// roster entries.
		s.handleMessage(part(0, item("1001", 1, 1, 0, blocks(0x131, "Al", 0x66, "")), 1, tail));
		assertEquals(87, s.getProgress());
		assertEquals(2, MediaDispatcher.roster.size());
		assertTrue(MediaDispatcher.getDisplay("1001").hasFlag(2));
		assertEquals(1, MediaDispatcher.getListTime());

		s.timeoutMillis = 300;
		Thread.sleep(400);
		// Waiting longer than the timeout first; a 13-byte code 65 item yields false yet still
		// resets the activity clock.
		assertFalse(s.handleMessage(new IncomingPacket(0, "2000", 65, new byte[0], new byte[13])));
		assertFalse("a short item counts as activity", s.checkTimeout());
		MessengerPlainTest.until("and leaves the clock running", s::checkTimeout);

		s = atList();
		// Subtype 0x0F moves on to the stored-message stage, where a malformed code 65 item raises
		// 116/1.
		s.handleMessage(new FamilyPacket(0x13, 0x0F, 0, new byte[0], new byte[0]));
		fails(s, new IncomingPacket(0, "2000", 65, new byte[0], bytes(0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 5, 0, 'x')), 116, 1);
	}

	@Test
	public void timeout() throws Exception {
		LoginSession s = connected("pw");
		// No message arrives after connect, so only the clock can end this session; the timeout
		// resets progress to 0.
		s.timeoutMillis = 300;
		assertFalse(s.checkTimeout());
		MessengerPlainTest.until("timed out", s::checkTimeout);
		assertEquals(0, s.getProgress());

		s = atList();
		// Subtype 0x0F makes the session send an IncomingPacket; a code 66 answer then gets a code
		// 62 reply.
		s.handleMessage(new FamilyPacket(0x13, 0x0F, 0, new byte[0], new byte[0]));
		assertEquals(IncomingPacket.class, net.sent.get(net.sent.size() - 1).getClass());
		s.handleMessage(new IncomingPacket(0, "2000", 66, new byte[0], new byte[0]));
		assertEquals(62, ((IncomingPacket) net.sent.get(net.sent.size() - 1)).code);
		// After completion the short timeout no longer applies, even once it has passed.
		s.timeoutMillis = 50;
		Thread.sleep(80);
		assertFalse("a completed login does not time out", s.checkTimeout());
		assertTrue(s.isComplete());
	}
}
