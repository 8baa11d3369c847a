/*
 * Turns a family/subtype record into a framed body and back. The 12-byte header holds family at 0,
 * subtype at 2, mode at 4, the request id at 6 to 9 and the extra length at 10; the extra bytes
 * and the payload follow. serialize hands the body to frame with type 2, and parse takes a body
 * and rebuilds the packet. mode is not a constructor argument, so a new packet has mode 0 until it
 * is set.
 */
package unnamed;

import multime.MultiME;

/**
 * A record of a family and subtype. Body: short family, short subtype, short mode, 4-byte request
 * id, short extra length, the extra bytes, then the payload. Mode 1 means more parts follow.
 */
public class FamilyPacket extends Record {

    public int family;
    public int subtype;
    public int mode;
    public long requestId;
    private byte[] extra;
    private byte[] payload;

    static {
        MultiME.classLoaded("g");
    }

    public FamilyPacket(int family, int subtype, long requestId, byte[] extra, byte[] payload) {
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        this.extra = extra;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] serialize() {
        // extra and payload must be non-null, since their lengths size the body. For example, 3
        // extra bytes and 5 payload bytes give 20 bytes, with the payload starting at offset 15.
        byte[] body = new byte[12 + extra.length + payload.length];
        ByteUtils.writeShort(body, 0, family);
        ByteUtils.writeShort(body, 2, subtype);
        ByteUtils.writeShort(body, 4, mode);
        ByteUtils.writeUInt(body, 6, requestId);
        ByteUtils.writeShort(body, 10, extra.length);
        System.arraycopy(extra, 0, body, 12, extra.length);
        System.arraycopy(payload, 0, body, 12 + extra.length, payload.length);
        return frame(2, body);
    }

    /**
     * The payload is everything after the header and the extra bytes, body.length - 12 - n. A body
     * shorter than 12 + n gives a negative size, which throws NegativeArraySizeException.
     */
    static FamilyPacket parse(byte[] body) {
        int n = ByteUtils.readShort(body, 10);
        byte[] extra = new byte[n];
        byte[] payload = new byte[body.length - 12 - n];
        System.arraycopy(body, 12, extra, 0, n);
        System.arraycopy(body, 12 + n, payload, 0, payload.length);
        FamilyPacket p = new FamilyPacket(ByteUtils.readShort(body, 0), ByteUtils.readShort(body, 2),
                ByteUtils.readUInt(body, 6), extra, payload);
        // mode is set after construction because the constructor takes no mode.
        p.mode = ByteUtils.readShort(body, 4);
        return p;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {}

}
