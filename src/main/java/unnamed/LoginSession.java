/*
 * Runs a login as a state machine held in state. connect() opens the first server and sets state
 * 0. Each later call to handleMessage takes one incoming message, sends replies through
 * NetworkManager.connection and moves state from 0 up to 7, or to -1 on a fatal error. Stage 2
 * reconnects to the address the first server reports, and stage 5 turns the server's contact list
 * into a roster for MediaDispatcher. A polling caller watches progress with isComplete,
 * checkTimeout and getProgress. lastActivity and processing are shared between handleMessage and
 * checkTimeout, so time spent handling a message is never counted as idle.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import multime.MultiME;

public final class LoginSession extends Task {
	/**
	 * Fixed payloads sent during stages 3 and 5. They are static, so bytes that handleMessage
	 * writes into them stay in place for later sends until staticClinitSuperClone assigns new
	 * arrays.
	 */
	public static byte[] handshakeTemplate;
	public static byte[] ackTemplate;
	public static byte[] pingTemplate;
	public static byte[] clientInfoTemplate;

	/**
	 * Idle limit that checkTimeout compares against lastActivity; 20000 gives 20 seconds without a
	 * handled message before the session fails.
	 */
	public int timeoutMillis = 20000;
	private String userName;
	private String password;
	private String host;
	private String port;
	/**
	 * Login stage: -1 means failed, 0 to 6 are the steps in handleMessage, and 7 means done.
	 */
	private int state;
	private Date lastActivity = new Date();
	/**
	 * True while handleMessage is running, so checkTimeout does not fail a session that is busy
	 * with a slow step such as the reconnect pause.
	 */
	private boolean processing;

	static {
		MultiME.classLoaded("n");
		handshakeTemplate = new byte[] { 0, 5, 0, 96, 9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 68, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 0, 0, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 78, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 74, 105, 109, 109, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 86, 63, -56, 9, 11, 111, 65, -67, -97, 121, 66, 38, 9, -33, -94, -13 };
		ackTemplate = new byte[] { 0, 0, 0, 0, 0, 11, 31, 64, 3, -25, 3, -25, 0, 0, 0, 0 };
		pingTemplate = new byte[] { 0, 6, 0, 4, 17, 0, 0, 0, 0, 12, 0, 37, -64, -88, 0, 1, 0, 0, -85, -51, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 0, 3, -1, -1, -1, -2, 0, 1, 0, 0, -1, -1, -1, -2, 0, 0 };
		clientInfoTemplate = new byte[] { 0, 1, 0, 4, 1, 16, 8, -28, 0, 19, 0, 4, 1, 16, 8, -28, 0, 2, 0, 1, 1, 16, 8, -28, 0, 3, 0, 1, 1, 16, 8, -28, 0, 21, 0, 1, 1, 16, 8, -28, 0, 4, 0, 1, 1, 16, 8, -28, 0, 6, 0, 1, 1, 16, 8, -28, 0, 9, 0, 1, 1, 16, 8, -28, 0, 10, 0, 1, 1, 16, 8, -28, 0, 11, 0, 1, 1, 16, 8, -28 };
	}

	public LoginSession(String u, String p, String h, String pt) {
		super(true, false);
		userName = new String(u);
		password = new String(p);
		host = new String(h);
		port = new String(pt);
	}

	/**
	 * Connects to the server and starts the login process.
	 * @throws ProtocolException if user name or password is empty or the server could not be contacted.
	 */
	public void connect()
			throws ProtocolException {
		// Empty credentials fail before any network use and leave state at -1, so checkTimeout
		// then reports the session as finished.
		if (userName.length() == 0 || password.length() == 0) {
			state = -1; // finished with error state
			throw new ProtocolException(117, 0);
		}

		try {
			// The address is the host and port joined by a colon; host "a" and port "1234" give
			// "a:1234".
			NetworkManager.connection.open(host + ":" + port);
		} catch (ProtocolException ex) {
			state = -1;
			throw ex;
		}
		state = 0;
		// The idle clock restarts only after the open succeeds, so the timeout counts from the
		// connection and not from construction.
		lastActivity = new Date();
	}

	/**
	 * Filled in by stage 2 from the first server's replies. serverAddress is used for the second
	 * connection, and sessionKey authenticates on it in stage 3.
	 */
	private String serverAddress;
	private byte[] sessionKey;
	/**
	 * Set in stage 5 once the contact list is complete. It lasts across calls, so the finishing
	 * packets can be sent on a later FamilyPacket.
	 */
	private boolean readyToFinish;

	/**
	 * Returns true when the message belonged to the current stage. Every normal or exception path
	 * resets lastActivity and clears processing. A ProtocolException with fatal set moves the
	 * session to -1, and any throwable goes to the caller unchanged through rethrow.
	 */
	public boolean handleMessage(Record msg) {
		try {
			processing = true;
			try {
				Packet p;
				FamilyPacket familyPacket;
				// Tells the caller whether this stage used the message; stage 2 also requires it
				// before reconnecting.
				boolean used = false;
				if (state == 0) {
					/* {LOGIN-0}
					 * Expects a LoginRequest of type 1 and answers it either with
					 * a key request (feature 144, proceed to {LOGIN-1})
					 * or with the plain login (proceed to {LOGIN-2}).
					 */
					if (msg instanceof LoginRequest) {
						LoginRequest loginMsg = (LoginRequest)msg;
						if (loginMsg.getType() == 1) {
							// Feature 144 selects the keyed login: send an empty LoginRequest plus
							// FamilyPacket (23, 6) with the user name, then wait for the key in stage
							// 1. Otherwise name and password go out at once and the machine skips
							// to stage 2.
							if (FeatureFlags.isEnabled(144)) {
								NetworkManager.connection.send(new LoginRequest());
								// Layout: short 1, short name length, then the name bytes; "bob"
								// gives 7 bytes. The copy fits only if encodeString returns no
								// more bytes than the name has characters.
								byte[] data = new byte[4 + userName.length()];
								ByteUtils.writeShort(data, 0, 1);
								ByteUtils.writeShort(data, 2, userName.length());
								byte[] nameBytes = ByteUtils.encodeString(userName);
								System.arraycopy(nameBytes, 0, data, 4, nameBytes.length);
								NetworkManager.connection.send(new FamilyPacket(23, 6, 0L, new byte[0], data));
							} else {
								LoginRequest request = new LoginRequest(userName, password);
								NetworkManager.connection.send(request);
							}
							state = (!FeatureFlags.isEnabled(144) ? 2 : 1);
							(used) = true;
						}
					}
				} else if (state == 1) {
					/* {LOGIN-1}
					 * Expects FamilyPacket(23, 7) carrying the server key,
					 * replies with FamilyPacket(23, 2) carrying the signed password.
					 * Proceed to {LOGIN-2}.
					 */
					if (msg instanceof FamilyPacket) {
						familyPacket = (FamilyPacket)msg;
						// Any other FamilyPacket here is a protocol error. A message that is not a
						// FamilyPacket is still marked used but otherwise ignored.
						if (familyPacket.family != 23 || familyPacket.subtype != 7) {
							throw new ProtocolException(100, 0);
						}
						byte[] data = familyPacket.getPayload();
						int ptr = 0;

						if (data.length < 2) {
							throw new ProtocolException(100, 0);
						}
						// The payload starts with a length-prefixed confirmation block. The bounds
						// check rejects lengths past the payload: a 10-byte payload allows at most
						// 8.
						int confirmationLength = ByteUtils.readShort(data, ptr);
						if (confirmationLength < 0 || confirmationLength > data.length - 2) {
							throw new ProtocolException(100, 0);
						}
						byte[] confirmation = new byte[confirmationLength];
						ptr += 2;
						System.arraycopy(data, ptr, confirmation, 0, confirmation.length);

						// Reply layout: short 1, short name length, name, short 37, short 16, then
						// 16 hash bytes; for "bob" that is 4+3+2+2+16 = 27 bytes.
						data = new byte[4 + userName.length() + 2 + 2 + 16];
						ptr = 0;

						ByteUtils.writeShort(data, ptr, 1);
						ptr += 2;
						ByteUtils.writeShort(data, ptr, userName.length());
						ptr += 2;
						byte[] nameBytes = ByteUtils.encodeString(userName);
						System.arraycopy(nameBytes, 0, data, ptr, nameBytes.length);
						ptr += nameBytes.length;

						ByteUtils.writeShort(data, ptr, 37);
						ptr += 2;
						ByteUtils.writeShort(data, ptr, 16);
						ptr += 2;

						{
							// The hash input is the confirmation, the password bytes and
							// ByteUtils.signKey, joined in that order. The password part is sized
							// by character count, like the name above.
							byte[] tmp = new byte[confirmation.length
									+ password.length() + ByteUtils.signKey.length];
							int tptr = 0;

							System.arraycopy(confirmation, 0, tmp, tptr, confirmation.length);
							tptr += confirmation.length;

							byte[] passwordBytes = ByteUtils.encodeString(password);
							System.arraycopy(passwordBytes, 0, tmp, tptr, passwordBytes.length);
							tptr += passwordBytes.length;

							System.arraycopy(ByteUtils.signKey, 0, tmp, tptr, ByteUtils.signKey.length);

							byte[] pwHash = ByteUtils.sign(tmp);
							// Only the first 16 bytes of the sign result are kept, matching the 16
							// written into the length field just before.
							System.arraycopy(pwHash, 0, data, ptr, 16);
							ptr += 16;
						}

						NetworkManager.connection.send(new FamilyPacket(23, 2, 0L, new byte[0], data));

						state = 2;
					}
					(used) = true;
				} else if (state == 2) {
					/* {LOGIN-2}
					 * Collects the server address and session key, or an error code.
					 * Once both are known, reconnects to that server and proceeds to {LOGIN-3}.
					 */

					int errorCode = -1;
					// With feature 144 the answer is a FamilyPacket (23, 3) made of key-length-value
					// blocks. Without it, a Packet of type 1 carries the key and address directly,
					// and type 2 carries an error id.
					if (FeatureFlags.isEnabled(144)) {
						if (msg instanceof FamilyPacket) {
							familyPacket = (FamilyPacket)msg;
							if (familyPacket.family == 23 && familyPacket.subtype == 3) {
								byte[] data = familyPacket.getPayload();
								int ptr = 0;
								// Each block is a short key, a short length and the value, so ptr
								// moves by 4 plus the value length. A null from readBlock fails
								// the login. Keys 5, 6 and 8 give the address, session key and
								// error code; other keys are skipped.
								while (ptr < data.length) {
									byte[] value = ByteUtils.readBlock(data, ptr);
									if (value == null) {
										throw new ProtocolException(100, 0);
									}
									int key = ByteUtils.readShort(data, ptr);
									ptr += (4 + value.length);
									switch (key) {
										case 0x05: serverAddress = ByteUtils.decodeString(value); break;
										case 0x06: sessionKey = value; break;
										case 0x08: errorCode = ByteUtils.readShort(value, 0); break;
									}
								}
								(used) = true;
							}
						} else if (msg instanceof Packet) {
							(used) = true;
						}
					} else {
						if (msg instanceof Packet) {
							p = (Packet)msg;
							if (p.getType() == 1) {
								sessionKey = p.getPayload();
								serverAddress = p.getLabel();
							} else if (p.getType() == 2) {
								errorCode = p.getId();
							}
							(used) = true;
						}
					}
					// Known server codes map to specific exception codes and any other code to
					// 100. For example, code 5 becomes 111 and code 3 becomes 100. The raw code is
					// passed as the second argument.
					if (errorCode != -1) {
						int code = 100;
						switch (errorCode) {
							case 1: code = 110; break;
							case 4: case 5: code = 111; break;
							case 7: case 8: code = 112; break;
							case 21: case 22: code = 113; break;
							case 24: case 29: code = 114; break;
						}
						throw new ProtocolException(code, errorCode);
					}

					// The address and key may arrive in separate messages, so this check runs on
					// every call, and the reconnect happens on the call where both are set.
					if (used & serverAddress != null & sessionKey != null) {

						if (!(NetworkManager.connection instanceof NetworkManager.DefaultConnection)) {
							NetworkManager.connection.close();
						}
						// Feature 139 adds a two-second pause between closing and reopening; an
						// interrupt just cuts the pause short.
						if (FeatureFlags.isEnabled(139)) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException iex) {
								// ignore
							}
						}
						NetworkManager.connection.open(serverAddress);

						state = 3;
					}
				} else if (state == 3) {
					/* {LOGIN-3}
					 * Replies to LoginRequest(1) with the session key and the client setup packets,
					 * 	on success proceed to {LOGIN-4}.
					 */
					if (msg instanceof LoginRequest) {
						LoginRequest ln2 = (LoginRequest)msg;
						if (ln2.getType() == 1) {
							LoginRequest ln1 = new LoginRequest(sessionKey);
							NetworkManager.connection.send(ln1);

							// data refers to the static template itself, so the string is written
							// into handshakeTemplate. It lands 27 bytes (11 + 16) before the end
							// and is skipped if longer than 10 bytes.
							byte[] data = handshakeTemplate;
							byte[] verNameBytes = ByteUtils.encodeString("0.5.2_061117");
							if (verNameBytes.length <= 10) {
								System.arraycopy(verNameBytes, 0, data,
										data.length - 11 - 16, verNameBytes.length);
							}

							// When flag 88 is not positive, a copy without the last 16 bytes is
							// sent, and byte 3 is set to the new length minus the 4 leading bytes.
							// A 40-byte array would become 24 bytes with 20 at index 3.
							if (FeatureFlags.getValue(88) <= 0) {
								// drop the trailing 16 bytes and fix the length field
								byte[] temp = new byte[data.length - 16];
								System.arraycopy(data, 0, temp, 0, data.length - 16);
								temp[3] = (byte)(temp.length - 4);

								data = temp;
							}

							NetworkManager.connection.send(new FamilyPacket(0x2, 0x4, 0L, new byte[0], data));

							{
								FamilyPacket ack;
								if (FeatureFlags.getValue(88) > 0) {
									ack = new FamilyPacket(0x4, 0x2, 0L, new byte[0], ackTemplate);
								} else {
									// temp is the static ackTemplate, not a copy, so the 3 written
									// at index 5 stays for every later send of it.
									byte[] temp = ackTemplate;
									temp[5] = 3;

									ack = new FamilyPacket(0x4, 0x2, 0L, new byte[0], temp);
								}
								NetworkManager.connection.send(ack);

								// Writes flag 192, reduced by toShortValue and ORed with
								// 0x10000000, into the static pingTemplate from offset 4 before
								// sending it as FamilyPacket (1, 0x1E).
								ByteUtils.writeUInt(pingTemplate, 4, 0x10000000 | ByteUtils.toShortValue((int)FeatureFlags.getLong(192)));
								FamilyPacket pong = new FamilyPacket(0x1, 0x1E, 0L, new byte[0], pingTemplate);
								NetworkManager.connection.send(pong);
							}

							state = 4;

							(used) = true;
						}
					}
				} else if (state == 4) {
					// Stage 4 ignores what msg is: any message triggers the contact-list request,
					// and the call returns false because used stays false. If MediaDispatcher holds
					// a list with a known time or item count, FamilyPacket (0x13, 5) carries
					// them in 6 bytes; otherwise the empty (0x13, 4) is sent.
					long listTime = MediaDispatcher.getListTime();
					int listItemCount = MediaDispatcher.getListItemCount();
					if ((listTime != -1 || listItemCount != -1)
							&& MediaDispatcher.getRosterSize() != 0) {
						byte[] data = new byte[6];
						ByteUtils.writeUInt(data, 0, listTime);
						ByteUtils.writeShort(data, 4, listItemCount);
						familyPacket = new FamilyPacket(0x13, 0x05, 0L, new byte[0], data);
						NetworkManager.connection.send(familyPacket);
					} else {
						familyPacket = new FamilyPacket(0x13, 0x04, 0L, new byte[0], new byte[0]);
						NetworkManager.connection.send(familyPacket);
					}

					state = 5;
				} else if (state == 5) {
					/* {LOGIN-5}
					 * Parses the server-side contact list; when it is complete,
					 * sends the remaining setup packets and proceeds to {LOGIN-6}.
					 */

					if (msg instanceof FamilyPacket) {
						familyPacket = (FamilyPacket)msg;
						// (0x13, 0x0F) means there is nothing more to load. (0x13, 6) carries list
						// data, and a mode other than 1 marks it as the last part.
						if (familyPacket.family == 0x13 && familyPacket.subtype == 0x0F) {
							readyToFinish = true;
							(used) = true;
						} else if (familyPacket.family == 0x13 && familyPacket.subtype == 0x06) {
							if (familyPacket.mode != 1) {
								readyToFinish = true;
							}
							Vector elements = new Vector();
							byte[] data = familyPacket.getPayload();
							int ptr = 0;
							if (data.length < 3) {
								throw new ProtocolException(115, 0); }
							// After one skipped byte, the next short is the loop's item count, later
							// passed to updateRoster.
							++ptr;
							int itemCount = ByteUtils.readShort(data, ptr);
							ptr += 2;
							for (int i = 0; i < itemCount; ++i) {
								if (data.length < (ptr + 2)) {
									throw new ProtocolException(115, 1); }
								// Each item is a name length, the name, group id, item id, type,
								// and the length of its property area. The check before decoding
								// ensures the name and those four shorts fit.
								int len = ByteUtils.readShort(data, ptr);
								ptr += 2;
								if (data.length < (ptr + len + 2 + 2 + 2 + 2)) {
									throw new ProtocolException(115, 2); }
								// The name is decoded by decodeString with the encoding that
								// encodingOf derives from the same bytes.
								String name = ByteUtils.decodeString(data, ptr, len,
									ByteUtils.encodingOf(data, ptr, len));
								ptr += len;
								int groupId = ByteUtils.readShort(data, ptr);
								int contactId = ByteUtils.readShort(data, ptr + 2);
								int type = ByteUtils.readShort(data, ptr + 4);
								ptr += 6;
								len = ByteUtils.readShort(data, ptr);
								ptr += 2;
								if (data.length < (ptr + len)) {
									throw new ProtocolException(115, 3); }
								// Type 0 is a contact: property 0x131 replaces the nickname and
								// 0x66 marks it as awaiting approval. len drops by 4 plus each
								// value length and must end at exactly 0; a 10-byte area holding
								// one 6-byte value ends at 0.
								if (type == 0) {
									String nickname = new String(name);
									boolean awaitingApproval = false;
									while (len > 0) {
										byte[] value = ByteUtils.readBlock(data, ptr);
										if (value == null) {
											throw new ProtocolException(115, 4); }
										int subKey = ByteUtils.readShort(data, ptr);
										final int SUBKEY_ALIAS = 0x131;
										final int SUBKEY_AWAITING_APPROVAL = 0x66;
										if (subKey == SUBKEY_ALIAS) {
											nickname = ByteUtils.decodeString(value, true);
										} else if (subKey == SUBKEY_AWAITING_APPROVAL) {
											awaitingApproval = true;
										} else {
											// ignore property
										}
										len -= (4 + value.length);
										ptr += (4 + value.length);
									}
									if (len != 0) {
										throw new ProtocolException(115, 5); }
									// A contact whose constructor throws is left out instead of
									// failing the whole list.
									try {
										elements.addElement(new Display(contactId,
												groupId, name, nickname, awaitingApproval, true));
									} catch (Exception ex) {
										// skip entries that cannot be created
									}
								} else if (type == 1) {
									// Type 1 is a group. Its properties are skipped, and group id
									// 0 is never added.
									ptr += len;
									if (groupId != 0) elements.addElement(
											new GroupEntry(groupId, name));
								} else if (type == 0x0004) {
									// Type 4 stores its item id as flag 85 when it holds property
									// 0xCA, and the finishing step below reads that flag back.
									while (len > 0) {
										byte[] value = ByteUtils.readBlock(data, ptr);
										if (value == null) {
											throw new ProtocolException(115, 110); }
										int subKey = ByteUtils.readShort(data, ptr);
										final int SUBKEY_PROFILE = 0x00CA;
										if (subKey == SUBKEY_PROFILE) {
											FeatureFlags.setValue(85, contactId);
										}
										len -= (4 + value.length);
										ptr += (4 + value.length);
									}
									if (len != 0) {
										throw new ProtocolException(115, 111); }
								} else {
									// ignore element
									ptr += len;
								}
							}
							// Exactly four bytes must remain after the last item; they are read as
							// an unsigned server time.
							if (data.length != ptr + 4) {
								throw new ProtocolException(115, 6); }
							int serverTime = (int)ByteUtils.readUInt(data, ptr);

							// Contacts and groups are passed together in one array, in the order
							// they appeared.
							Member[] roster = new Member[elements.size()];
							elements.copyInto(roster);
							MediaDispatcher.updateRoster(serverTime, itemCount, roster);

							(used) = true;
						}

						// Runs on the same call that saw the last part, or on any later FamilyPacket
						// once readyToFinish is set.
						if (readyToFinish) {
							{
								familyPacket = new FamilyPacket(0x13, 0x07, 0L, new byte[0], new byte[0]);
								NetworkManager.connection.send(familyPacket);

								// protoVersion is flag 192 reduced by toShortValue. A value of 256
								// selects profile 2 when the full flag is 512 and profile 3
								// otherwise; any other value gives profile 4.
								int protoVersion = ByteUtils.toShortValue((int)FeatureFlags.getLong(192));
								int profileItemId = FeatureFlags.getValue(85);

								// Body of FamilyPacket (0x13, 9): the flag 85 item id at offset 4 and
								// property 0xCA holding the profile. It is only filled and sent
								// when flag 85 is non-zero.
								byte[] data = new byte[15];
								if (profileItemId != 0) {
									int profile = 0;
									if (protoVersion == 256) {
										if ((int)FeatureFlags.getLong(192) == 512)
											profile = 2;
										else
											profile = 3;
									} else {
										profile = 4;
									}

									ByteUtils.writeShort(data, 0, 0);
									ByteUtils.writeShort(data, 2, 0);
									ByteUtils.writeShort(data, 4, profileItemId);
									ByteUtils.writeShort(data, 6, 4);
									ByteUtils.writeShort(data, 8, 5);
									ByteUtils.writeShort(data, 10, 0x00CA);
									ByteUtils.writeShort(data, 12, 1);
									ByteUtils.writeByte(data, 14, profile);

									// For protoVersion 256 this packet is sent before the servers
									// are configured; for other versions it is sent after.
									if (protoVersion == 256) {
										familyPacket = new FamilyPacket(0x13, 0x09, 9L, new byte[0], data);
										NetworkManager.connection.send(familyPacket);
									}
								}

								// A non-empty server list from MediaDispatcher is handed to
								// NetworkManager.configure.
								String[] servers = MediaDispatcher.getServers();
								if (servers.length > 0) {
									NetworkManager.configure(servers);
								}

								if (profileItemId != 0 && protoVersion != 256) {
									familyPacket = new FamilyPacket(0x13, 0x09, 9L, new byte[0], data);
									NetworkManager.connection.send(familyPacket);
								}
							}

							// Next the fixed client info and an IncomingPacket of kind 60 for the
							// user are sent, and the machine waits in stage 6.
							familyPacket = new FamilyPacket(0x1, 0x2, 0L, new byte[0], clientInfoTemplate);
							NetworkManager.connection.send(familyPacket);

							IncomingPacket entry = new IncomingPacket(0L, userName,
									60, new byte[0], new byte[0]);
							NetworkManager.connection.send(entry);

							state = 6;
						}
					}
				} else if (state == 6) {
					/* {LOGIN-6}
					 * Dispatches incoming messages until code 66 arrives,
					 * then proceeds to {LOGIN-7}.
					 */
					if (msg instanceof IncomingPacket) {
						IncomingPacket packet = (IncomingPacket)msg;
						// Code 65 carries an item: a 14-byte header, then text whose length must
						// make the payload exactly 14 + messageLength bytes. A payload shorter
						// than the header makes the call return false at once.
						if (packet.code == 65) {
							byte[] data = packet.getPayload();
							if (data.length < 14) {
								return false; }
							long senderId = ByteUtils.readUInt(data, 0, false);
							// The sender id as decimal text becomes the sender of the created message.
							String sender = String.valueOf(senderId);
							long sentTime = ByteUtils.combine(ByteUtils.readShort(data, 4, false),
									ByteUtils.readByte(data, 6), ByteUtils.readByte(data, 7),
									ByteUtils.readByte(data, 8), ByteUtils.readByte(data, 9), 0);
							int messageType = ByteUtils.readShort(data, 10, false);
							int messageLength = ByteUtils.readShort(data, 12, false);
							if (data.length != 14 + messageLength) {
								throw new ProtocolException(116, 1);
							}
							String text = ByteUtils.decodeString(data, 14, messageLength,
									ByteUtils.encodingOf(data, 14, messageLength));
							text = ByteUtils.normalize(text);
							// Type 1 becomes a TextMessage and type 4 a TextNotice; other types are
							// marked used without producing anything.
							if (messageType == 1) {
								MultiME.out.println("bef");
								TextMessage message = new TextMessage(sender, userName, ByteUtils.toDisplayTime(sentTime), text, true);
								MultiME.out.println("aft");
								SerialCommand.postEvent(message);
							} else if (messageType == 4) {
								String desc = "";
								String url = "";
								// URL and description are separated by 0xFE
								int idx = text.indexOf((char)0xFE);
								if (idx != -1) {
									url = text.substring(0, idx);
									desc = text.substring(idx + 1);
								} else {
									url = text;
									desc = "";
								}
								TextNotice u = new TextNotice(sender, userName,
										ByteUtils.toDisplayTime(sentTime), desc, url);
								SerialCommand.postEvent(u);
							}
							(used) = true;
						} else if (packet.code == 66) {
							// Code 66 ends the login: an IncomingPacket of kind 62 is sent, state
							// becomes 7 and NetworkManager.reset() runs.
							IncomingPacket entry = new IncomingPacket(0L, userName,
									62, new byte[0], new byte[0]);
							NetworkManager.connection.send(entry);
							state = 7;
							NetworkManager.reset();
							(used) = true;
						}
					}
				}
				return used;
			} catch (ProtocolException ex) {
				// A non-fatal exception leaves state unchanged, so the same stage handles the next
				// message.
				if (ex.fatal) {
					state = -1;
				}
				throw ex;
			} finally {
				// Every exit, including the early return in stage 6 and any throwable, counts as
				// activity for the timeout.
				lastActivity = new Date();
				processing = false;
			}
		} catch (Throwable thrown) {
			// rethrow passes the throwable on as it is; its return type only lets the call be
			// written after throw.
			throw rethrow(thrown);
		}
	}

	/**
	 * True only once stage 6 has seen code 66.
	 */
	public boolean isComplete() {
		if (state == 7) { return true; }
		return false;

	}

	/**
	 * Fails the session when no message has been handled for timeoutMillis, but never while
	 * handleMessage runs: activity at t and a check at t + 20001 fails. If NetworkManager.handle
	 * does not accept the exception, it is reported. The method returns true for any failed
	 * session, including earlier failures; a completed session no longer times out.
	 */
	public boolean checkTimeout() {
		if (state != -1 && state != 7 && !processing) {
			if (lastActivity.getTime() + timeoutMillis < System.currentTimeMillis()) {
				ProtocolException ex = new ProtocolException(118, 0);
				if (!NetworkManager.handle(ex)) {
					ProtocolException.report(ex);
				}
				state = -1;
			}
		}
		if (state == -1) { return true; }
		return false;
	}

	/**
	 * Maps each stage to a percentage in steps of about one eighth; stage 3 gives 50, and a failed
	 * session gives 0.
	 */
	public int getProgress() {

		switch (state) {
			case 0:
				return (12);
			case 1:
				return (25);
			case 2:
				return (37);
			case 3:
				return (50);
			case 4:
				return (62);
			case 5:
				return (75);
			case 6:
				return (87);
			case 7:
				return (100);
			default:
				return (0);
		}
	}

	/**
	 * Command 1 asks MediaDispatcher to refresh; other values do nothing.
	 */
	public void runCommand(int cmd) {

		switch (cmd) {
			case 1:
				MediaDispatcher.refresh();
				break;
		}
	}

	/**
	 * Repeats the static initializer, assigning new template arrays and so replacing any bytes
	 * earlier logins changed.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("n");
		handshakeTemplate = new byte[] { 0, 5, 0, 96, 9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 68, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 0, 0, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 78, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 74, 105, 109, 109, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 86, 63, -56, 9, 11, 111, 65, -67, -97, 121, 66, 38, 9, -33, -94, -13 };
		ackTemplate = new byte[] { 0, 0, 0, 0, 0, 11, 31, 64, 3, -25, 3, -25, 0, 0, 0, 0 };
		pingTemplate = new byte[] { 0, 6, 0, 4, 17, 0, 0, 0, 0, 12, 0, 37, -64, -88, 0, 1, 0, 0, -85, -51, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, 0, 3, -1, -1, -1, -2, 0, 1, 0, 0, -1, -1, -1, -2, 0, 0 };
		clientInfoTemplate = new byte[] { 0, 1, 0, 4, 1, 16, 8, -28, 0, 19, 0, 4, 1, 16, 8, -28, 0, 2, 0, 1, 1, 16, 8, -28, 0, 3, 0, 1, 1, 16, 8, -28, 0, 21, 0, 1, 1, 16, 8, -28, 0, 4, 0, 1, 1, 16, 8, -28, 0, 6, 0, 1, 1, 16, 8, -28, 0, 9, 0, 1, 1, 16, 8, -28, 0, 10, 0, 1, 1, 16, 8, -28, 0, 11, 0, 1, 1, 16, 8, -28 };
	}

	public static void staticSuperCleaningRoutine() {
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at run time and the throwable leaves as
		// it is; the method never returns normally.
		throw (T) thrown;
	}
}
