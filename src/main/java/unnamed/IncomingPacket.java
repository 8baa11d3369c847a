/*
 * Turns a stored-message record into a framed body and back. serialize hands the body to frame
 * with type 3, and parse takes a body and rebuilds the packet. The owner name has variable length,
 * so every field after it shifts by the owner's encoded length n: code at 6 + n, extra length at 8
 * + n, extra from 10 + n, then the payload.
 */
package unnamed;

import multime.MultiME;

/**
 * A stored-message record: 60 asks for them, 65 carries one, 66 ends them, 62 acknowledges.
 * Body: 4-byte id, short length and owner name, short code, short extra length, extra, payload.
 */
public class IncomingPacket extends Record {

    public long id;
    public String owner;
    public int code;
    private byte[] extra;
    private byte[] payload;

    static {
        MultiME.classLoaded("i");
    }

    public IncomingPacket(long id, String owner, int code, byte[] extra, byte[] payload) {
        this.id = id;
        this.owner = owner;
        this.code = code;
        this.extra = extra;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] serialize() {
        byte[] o = ByteUtils.encodeString(owner);
        // For example, an owner encoding to 4 bytes with 2 extra and 3 payload bytes gives 10 + 4
        // + 2 + 3 = 19 bytes. The code sits at 10, the extra length at 12, the extra at 14 to 15
        // and the payload from 16.
        byte[] body = new byte[10 + o.length + extra.length + payload.length];
        ByteUtils.writeUInt(body, 0, id);
        ByteUtils.writeShort(body, 4, o.length);
        System.arraycopy(o, 0, body, 6, o.length);
        ByteUtils.writeShort(body, 6 + o.length, code);
        ByteUtils.writeShort(body, 8 + o.length, extra.length);
        System.arraycopy(extra, 0, body, 10 + o.length, extra.length);
        System.arraycopy(payload, 0, body, 10 + o.length + extra.length, payload.length);
        return frame(3, body);
    }

    static IncomingPacket parse(byte[] body) {
        // The extra length can only be found after the owner length is known, so the two reads
        // must come in this order.
        int n = ByteUtils.readShort(body, 4);
        int extraLength = ByteUtils.readShort(body, 8 + n);
        byte[] extra = new byte[extraLength];
        // Whatever follows the extra bytes is the payload. It is empty when the body ends right
        // after them.
        byte[] payload = new byte[body.length - 10 - n - extraLength];
        System.arraycopy(body, 10 + n, extra, 0, extraLength);
        System.arraycopy(body, 10 + n + extraLength, payload, 0, payload.length);
        return new IncomingPacket(ByteUtils.readUInt(body, 0),
                ByteUtils.decodeString(body, 6, n, 0), ByteUtils.readShort(body, 6 + n), extra, payload);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() {}

}
