package unnamed;

import multime.MultiME;

/**
 * A record of the messenger protocol. On the wire each is a frame: byte 42, a channel byte, a
 * 2-byte sequence number and a 2-byte body length, then the body.
 */
public abstract class Record {

    static {
        MultiME.classLoaded("b");
    }

    /** The whole frame, header included. */
    public abstract byte[] serialize();

    /** Frames a body on the given channel with the next sequence number. */
    static byte[] frame(int channel, byte[] body) {
        byte[] msg = new byte[6 + body.length];
        ByteUtils.writeByte(msg, 0, 42);
        ByteUtils.writeByte(msg, 1, channel);
        ByteUtils.writeShort(msg, 2, NetworkManager.sequence());
        ByteUtils.writeShort(msg, 4, body.length);
        System.arraycopy(body, 0, msg, 6, body.length);
        return msg;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
    }

    public static void staticSuperCleaningRoutine() {}

}
