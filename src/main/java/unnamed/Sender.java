package unnamed;

import multime.MultiME;

/**
 * Sends the reply to a status notice of type 4 or 5.
 */
public final class Sender extends Task {

    private StatusNotice status;

    static {
        MultiME.classLoaded("y");
    }

    /**
     * Creates a Sending Task.
     *
     * @param status the notice to reply to
     */
    public Sender(StatusNotice status) {
        super(false, true);
        this.status = status;
    }

    /**
     * Builds the reply for the notice and queues it for sending.
     * Notices of other types send nothing.
     */
    public final void send()
        throws ProtocolException {

        byte[] utf8_name = ByteUtils.encodeString(status.getName(), true);
        // Both strings are encoded before the type is checked, so a notice of another type still
        // needs a name and detail that can be encoded.
        byte[] utf8_detail = ByteUtils.encodeString(status.detail, true);

        if (status.type == 4) {

            final byte TRUE = 1;
            final byte FALSE = 0;

            int size = 0;
            if (status.granted) {
                // A granting reply is a length byte, the name, a flag byte and two zero shorts; for
                // a 4-byte name that is 5 + 5 = 10 bytes.
                size += (1 + utf8_name.length)
                        + (1 + (2 * 2));
            } else {
                // A declining reply carries the detail instead: with a 4-byte name and 6-byte
                // detail that is 5 + 3 + 6 = 14 bytes.
                size += (1 + utf8_name.length)
                        + (1 + (2))
                        + (utf8_detail.length);
            }

            byte[] msg = new byte[size];
            int offset = 0;

            // The name length is written in a single byte, so names longer than 255 bytes will not
            // fit.
            ByteUtils.writeByte(msg, offset, utf8_name.length);
            System.arraycopy(utf8_name, 0, msg, offset + 1, utf8_name.length);
            offset += (1 + utf8_name.length);

            /* Flag byte, then two empty shorts or the detail text */
            if (status.granted) {
                ByteUtils.writeByte(msg, offset, TRUE);
                ++offset;

                /* Just padding out the space. */
                ByteUtils.writeShort(msg, offset,
                              0);
                offset += 2;
                ByteUtils.writeShort(msg, offset,
                              0);
            } else {
                ByteUtils.writeByte(msg, offset, FALSE);
                ++offset;
                ByteUtils.writeShort(msg, offset,
                              utf8_detail.length);
                offset += 2;
                System.arraycopy(utf8_detail,
                                 0, msg, offset, utf8_detail.length);
            }

            // Both reply kinds have an empty header part, and the send is queued without awaiting
            // an answer.
            FamilyPacket packet = new FamilyPacket(19, 26, 26L, new byte[0], msg);
            NetworkManager.connection.send(packet);

            return;
        } else if (status.type == 5) {

            int size = 0;
            // Type 5 is the name, the length-prefixed detail and a closing zero short; 4-byte
            // name, 6-byte detail gives 5 + 8 + 2 = 15 bytes.
            size += (1 + utf8_name.length)
                    + (2 + utf8_detail.length)
                    + 2;

            byte[] msg = new byte[size];
            int offset = 0;

            ByteUtils.writeByte(msg, offset, utf8_name.length);
            System.arraycopy(utf8_name, 0, msg, offset + 1, utf8_name.length);
            offset += (1 + utf8_name.length);

            ByteUtils.writeShort(msg, offset,
                          utf8_detail.length);
            offset += 2;
            System.arraycopy(utf8_detail,
                             0, msg, offset, utf8_detail.length);
            ByteUtils.writeShort(msg,
                          (offset + utf8_detail.length), 0);

            FamilyPacket packet = new FamilyPacket(19, 24, 24L, new byte[0], msg);
            NetworkManager.connection.send(packet);

            return;
        }
    }

    /**
     * @return always true.
     */
    public final boolean isAsync() {
        return true;
    }

    /**
     * @return always false.
     */
    public final boolean isRetryable() {
        return false;
    }

    /**
     * No response is handled by this task.
     *
     * @return always false.
     */
    public final boolean accept(Record record)
        throws ProtocolException {

        // The task never claims an incoming record, so it takes no part in response handling.
        return false;

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine() {}

}
