/*
 * Builds and reads the login record body as a run of tagged blocks. The type is not stored;
 * getType derives it from which fields are set. So the constructor that was used decides whether
 * serialize writes the user and password blocks, the key block or an empty body. parse reads
 * blocks in any order into a fresh request.
 */
package unnamed;

import multime.MultiME;

/**
 * The login record: type 1 is the bare greeting (no body), type 2 carries user (block 1) and
 * password (block 2), type 3 the session key (block 6). Blocks are short key, short length, value.
 */
public class LoginRequest extends Record {

    private String user;
    private String password;
    private byte[] key;

    static {
        MultiME.classLoaded("h");
    }

    public LoginRequest() {
    }

    public LoginRequest(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public LoginRequest(byte[] sessionKey) {
        this.key = sessionKey;
    }

    public int getType() {
        // key takes precedence over user. A parsed request that holds both a key and a user
        // therefore reports type 3 and would serialize only the key.
        return key != null ? 3 : user != null ? 2 : 1;
    }

    public byte[] serialize() {
        byte[] body;
        if (getType() == 2) {
            byte[] u = ByteUtils.encodeString(user);
            byte[] p = ByteUtils.encodeString(password);
            // 8 is the two 4-byte block headers. For example, a 5-byte user and a 3-byte password
            // give 16 bytes, with the password block starting at offset 9.
            body = new byte[8 + u.length + p.length];
            block(body, 0, 1, u);
            block(body, 4 + u.length, 2, p);
        } else if (getType() == 3) {
            body = new byte[4 + key.length];
            block(body, 0, 6, key);
        } else {
            body = new byte[0];
        }
        return frame(1, body);
    }

    private static void block(byte[] b, int off, int tag, byte[] v) {
        ByteUtils.writeShort(b, off, tag);
        ByteUtils.writeShort(b, off + 2, v.length);
        System.arraycopy(v, 0, b, off + 4, v.length);
    }

    static LoginRequest parse(byte[] body) throws ProtocolException {
        LoginRequest r = new LoginRequest();
        // Blocks with an unknown key are skipped by their length. A repeated key overwrites the
        // earlier value.
        for (int i = 0; i < body.length; ) {
            byte[] v = ByteUtils.readBlock(body, i);
            if (v == null) {
                // Throws code 135 when readBlock gives null for the block at i, and parsing stops
                // there.
                throw new ProtocolException(135, 0);
            }
            switch (ByteUtils.readShort(body, i)) {
                case 1: r.user = ByteUtils.decodeString(v); break;
                case 2: r.password = ByteUtils.decodeString(v); break;
                case 6: r.key = v; break;
            }
            // Advances past the 4-byte key-and-length header plus the value.
            i += 4 + v.length;
        }
        return r;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() {}

}
