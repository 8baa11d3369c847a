/*
 * Stand-in for the messenger's login and session servers, written from the stages of
 * unnamed.LoginSession. It listens on two ports of 127.0.0.1: the login port checks the password
 * (plain login) or the signed password (keyed login) and hands over the second address and a
 * session key; the session port takes the key, serves the account's contact list in parts, its
 * stored messages and its notices, and records the authorisation replies and requests that
 * Sender sends. Accounts come from a data file (see accounts.txt).
 *
 * Run by hand: java -cp target/classes loginserver.LoginServer 7190 stubs/loginserver/accounts.txt
 */
package loginserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LoginServer {
	/** One line per authorisation reply or request received: "reply FROM TO yes|no TEXT", "request FROM TO TEXT". */
	public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, List<String[]>> data = new HashMap<>();
	private final Map<String, String> keys = Collections.synchronizedMap(new HashMap<>());
	private final ServerSocket login, session;
	private final SecureRandom random = new SecureRandom();
	private int sequence;

	public static void main(String[] args) throws Exception {
		LoginServer s = new LoginServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("login server on 127.0.0.1:" + s.getPort() + ", session server on 127.0.0.1:"
				+ s.session.getLocalPort());
		Thread.currentThread().join(); // serve until stopped
	}

	/** Port 0 takes a free port. Data lines: account ID PASSWORD; group, contact, message, notice (see accounts.txt). */
	public LoginServer(int port, String dataFile) throws IOException {
		try (BufferedReader r = new BufferedReader(new FileReader(dataFile, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				String[] f = line.trim().split("\\s+", 6);
				if (f.length > 1 && !f[0].startsWith("#")) data.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
			}
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		login = new ServerSocket(port, 10, local);
		session = new ServerSocket(0, 10, local);
		accept(login, false);
		accept(session, true);
	}

	public int getPort() {
		return login.getLocalPort();
	}

	public void close() throws IOException {
		login.close();
		session.close();
	}

	private void accept(ServerSocket server, boolean second) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s, second));
					c.setDaemon(true);
					c.start();
				} catch (IOException ex) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private String field(String account, String kind, int i) {
		for (String[] f : data.getOrDefault(account, List.of())) if (f[0].equals(kind)) return f[i];
		return null;
	}

	private void serve(Socket s, boolean second) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			send(out, 1, new byte[0]); // the greeting
			String account = null, confirmation = null;
			while (true) {
				byte[] head = new byte[6];
				in.readFully(head);
				if (head[0] != 42) return;
				byte[] body = new byte[((head[4] & 0xFF) << 8) | (head[5] & 0xFF)];
				in.readFully(body);
				Map<Integer, byte[]> blocks = head[1] == 1 ? blocks(body, 0) : null;
				if (head[1] == 1 && !second && blocks.containsKey(1)) {
					// plain login: blocks 1 user, 2 password
					account = text(blocks.get(1));
					String pw = field(account, "account", 2);
					if (pw == null || !pw.equals(text(blocks.get(2)))) {
						sendError(out, pw == null ? 1 : 5, pw == null ? "Unknown account" : "Wrong password");
					} else {
						byte[] key = newKey(account);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						block(b, 1, account.getBytes(StandardCharsets.ISO_8859_1));
						block(b, 5, address().getBytes(StandardCharsets.ISO_8859_1));
						block(b, 6, key);
						send(out, 4, b.toByteArray());
					}
				} else if (head[1] == 1 && second) {
					account = keys.remove(new String(blocks.getOrDefault(6, new byte[0]), StandardCharsets.ISO_8859_1));
					if (account == null) return;
				} else if (head[1] == 2) {
					int c = u16(body, 0), d = u16(body, 2);
					byte[] p = Arrays.copyOfRange(body, 12 + u16(body, 10), body.length);
					if (c == 23 && d == 6) {
						// keyed login, step 1: the user name; answer with a confirmation to sign
						account = new String(p, 4, u16(p, 2), StandardCharsets.ISO_8859_1);
						confirmation = String.valueOf(100000 + random.nextInt(900000));
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						short16(b, confirmation.length());
						b.write(confirmation.getBytes(StandardCharsets.ISO_8859_1));
						send2(out, 23, 7, 0, b.toByteArray());
					} else if (c == 23 && d == 2) {
						// keyed login, step 2: short 1, name, short 37, short 16, the signed password
						int n = u16(p, 2);
						byte[] signed = Arrays.copyOfRange(p, 8 + n, 24 + n);
						String pw = field(account, "account", 2);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						if (pw != null && confirmation != null && Arrays.equals(signed, sign(confirmation, pw))) {
							block(b, 5, address().getBytes(StandardCharsets.ISO_8859_1));
							block(b, 6, newKey(account));
							send2(out, 23, 3, 0, b.toByteArray());
						} else {
							block(b, 8, new byte[] { 0, (byte) (pw == null ? 1 : 5) });
							send2(out, 23, 3, 0, b.toByteArray());
						}
					} else if (c == 1 && d == 0x1E) {
						send2(out, 1, 0x1F, 0, new byte[0]); // the setup is answered
					} else if (c == 0x13 && (d == 4 || d == 5)) {
						sendList(out, account, d == 5 && u32(p, 0) == listTime(account));
					} else if (c == 0x13 && (d == 0x1A || d == 0x18)) {
						int n = p[0] & 0xFF;
						String to = new String(p, 1, n, StandardCharsets.UTF_8);
						if (d == 0x1A) {
							boolean yes = p[1 + n] == 1;
							String why = yes ? "" : new String(p, 4 + n, u16(p, 2 + n), StandardCharsets.UTF_8);
							record("reply " + account + " " + to + " " + (yes ? "yes" : "no") + " " + why);
						} else {
							record("request " + account + " " + to + " " + new String(p, 3 + n, u16(p, 1 + n), StandardCharsets.UTF_8));
						}
					}
				} else if (head[1] == 3) {
					int n = u16(body, 4);
					int code = u16(body, 6 + n);
					if (code == 60) sendMessages(out, account);
					if (code == 62) sendNotices(out, account);
				}
			}
		} catch (IOException ex) {
			// the client went away
		}
	}

	private void record(String line) {
		sent.add(line.trim());
		System.out.println(line.trim());
	}

	private String address() {
		return "127.0.0.1:" + session.getLocalPort();
	}

	private synchronized byte[] newKey(String account) {
		String key = Long.toHexString(random.nextLong());
		keys.put(key, account);
		return key.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] sign(String confirmation, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(confirmation.getBytes(StandardCharsets.ISO_8859_1));
			md.update(password.getBytes(StandardCharsets.ISO_8859_1));
			md.update(unnamed.ByteUtils.signKey);
			return md.digest();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The list's time: a checksum of its lines, so a changed list gets a new one. */
	private long listTime(String account) {
		long t = 1;
		for (String[] f : data.get(account)) if (f[0].equals("group") || f[0].equals("contact")) t = t * 31 + String.join(" ", f).hashCode();
		return t & 0x7FFFFFFFL;
	}

	/** Groups, then contacts, three items to a part; all but the last part have mode 1. */
	private void sendList(OutputStream out, String account, boolean unchanged) throws IOException {
		if (unchanged) {
			send2(out, 0x13, 0x0F, 0, new byte[0]);
			return;
		}
		List<byte[]> items = new ArrayList<>();
		int itemId = 1;
		for (String[] f : data.get(account)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ByteArrayOutputStream props = new ByteArrayOutputStream();
			if (f[0].equals("group")) {
				item(b, f[3], Integer.parseInt(f[2]), 0, 1, props);
			} else if (f[0].equals("contact")) {
				// contact ACCOUNT ID GROUP NICKNAME [ask]
				block(props, 0x131, f[4].getBytes(StandardCharsets.UTF_8));
				if (f.length > 5 && f[5].equals("ask")) block(props, 0x66, new byte[0]);
				item(b, f[2], Integer.parseInt(f[3]), itemId++, 0, props);
			} else {
				continue;
			}
			items.add(b.toByteArray());
		}
		for (int i = 0; i < items.size() || i == 0; i += 3) {
			List<byte[]> part = items.subList(i, Math.min(i + 3, items.size()));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(0);
			short16(b, part.size());
			for (byte[] it : part) b.write(it);
			new DataOutputStream(b).writeInt((int) listTime(account));
			send2(out, 0x13, 6, i + 3 < items.size() ? 1 : 0, b.toByteArray());
		}
	}

	private void item(ByteArrayOutputStream b, String name, int group, int id, int type, ByteArrayOutputStream props) throws IOException {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		short16(b, n.length);
		b.write(n);
		short16(b, group);
		short16(b, id);
		short16(b, type);
		short16(b, props.size());
		b.write(props.toByteArray());
	}

	/** message ACCOUNT FROM TYPE yyyy-mm-ddThh:mm TEXT; type 4 text is "url|description". */
	private void sendMessages(OutputStream out, String account) throws IOException {
		for (String[] f : data.get(account)) {
			if (!f[0].equals("message")) continue;
			int type = Integer.parseInt(f[3]);
			byte[] text = type == 4 ? f[5].replace('|', (char) 0xFE).getBytes(StandardCharsets.ISO_8859_1)
					: f[5].getBytes(StandardCharsets.UTF_8);
			String[] t = f[4].split("[-T:]");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			le(b, Long.parseLong(f[2]), 4);
			le(b, Integer.parseInt(t[0]), 2);
			for (int i = 1; i < 5; i++) b.write(Integer.parseInt(t[i]));
			le(b, type, 2);
			le(b, text.length, 2);
			b.write(text);
			sendStored(out, account, 65, b.toByteArray());
		}
		sendStored(out, account, 66, new byte[0]);
	}

	/** notice ACCOUNT FROM request|yes|no|added [TEXT], as FamilyPacket (0x13, 0x19 | 0x1B | 0x1C). */
	private void sendNotices(OutputStream out, String account) throws IOException {
		for (String[] f : data.get(account)) {
			if (!f[0].equals("notice")) continue;
			byte[] text = (f.length > 4 ? f[4] + (f.length > 5 ? " " + f[5] : "") : "").getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(f[2].length());
			b.write(f[2].getBytes(StandardCharsets.ISO_8859_1));
			int d = f[3].equals("request") ? 0x19 : f[3].equals("added") ? 0x1C : 0x1B;
			if (d == 0x1B) b.write(f[3].equals("yes") ? 1 : 0);
			if (d != 0x1C) {
				short16(b, text.length);
				b.write(text);
			}
			send2(out, 0x13, d, 0, b.toByteArray());
		}
	}

	private void sendStored(OutputStream out, String account, int code, byte[] payload) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0);
		d.writeShort(account.length());
		d.writeBytes(account);
		d.writeShort(code);
		d.writeShort(0);
		d.write(payload);
		send(out, 3, b.toByteArray());
	}

	private void sendError(OutputStream out, int code, String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		block(b, 4, text.getBytes(StandardCharsets.ISO_8859_1));
		block(b, 8, new byte[] { 0, (byte) code });
		send(out, 4, b.toByteArray());
	}

	private void send2(OutputStream out, int c, int d, int mode, byte[] payload) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(c);
		o.writeShort(d);
		o.writeShort(mode);
		o.writeInt(0);
		o.writeShort(0);
		o.write(payload);
		send(out, 2, b.toByteArray());
	}

	private synchronized void send(OutputStream out, int channel, byte[] body) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		o.writeByte(42);
		o.writeByte(channel);
		o.writeShort(++sequence);
		o.writeShort(body.length);
		o.write(body);
		o.flush();
	}

	private static Map<Integer, byte[]> blocks(byte[] b, int i) {
		Map<Integer, byte[]> m = new HashMap<>();
		for (; i + 4 <= b.length; i += 4 + u16(b, i + 2)) m.put(u16(b, i), Arrays.copyOfRange(b, i + 4, i + 4 + u16(b, i + 2)));
		return m;
	}

	private static void block(ByteArrayOutputStream b, int key, byte[] v) {
		short16(b, key);
		short16(b, v.length);
		b.write(v, 0, v.length);
	}

	private static void short16(ByteArrayOutputStream b, int v) {
		b.write(v >> 8);
		b.write(v);
	}

	private static void le(ByteArrayOutputStream b, long v, int n) {
		for (int i = 0; i < n; i++) b.write((int) (v >> (8 * i)));
	}

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static long u32(byte[] b, int i) {
		return ((long) u16(b, i) << 16) | u16(b, i + 2);
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}
}
