package unnamed;

import multime.MultiME;

/**
 * A protocol record. It is either a data record (name, label and
 * payload), an error record (code and text) or a header-only record.
 */
public final class Packet extends Record {

    public String name;
    public String label;
    public byte[] payload;

    public int id;
    public String value;

    static {
        MultiME.classLoaded("u");
    }

    /**
     * Data record constructor
     */
    private Packet(String name, String label, byte[] payload) {
        // The data constructor copies the strings and the payload, so later changes to the
        // caller's array do not reach this record.
        this.name = new String(name);
        this.label = new String(label);
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0,
                         this.payload, 0, payload.length);
        this.id = -1;
        this.value = null;
    }

    /**
     * Error record constructor
     */
    private Packet(int id, String value) {
        this.name = null;
        this.label = null;
        this.payload = null;
        this.id = id;
        this.value = new String(value);
    }

    /**
     * Header only constructor
     */
    private Packet(int kind) {
        // The kind is not stored; a header-only record differs from the others only by having no
        // fields set.
        this.name = null;
        this.label = null;
        this.payload = null;
        this.id = -1;
        this.value = null;
    }

    /**
     * Blank data constructor
     */
    public Packet() {
        this(-1);
    }

    /**
     * Return the record type.
     *
     * @return the type:
     * * 1 data record; 
     * * 2 error record; 
     * * 3 header only
     */
    public final int getType() {
        // The type follows from which fields are set: a name means data, a non-negative id means
        // error, otherwise header only.
        if (name != null) {
            return 1;
        } else if (id >= 0) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Return the record label.
     *
     * @return the label as a string, if
     * this is a data record, null otherwise.
     */
    public final String getLabel() {
        if (getType() == 1) {
            return new String(label);
        } else {
            return null;
        }
    }

    /**
     * Return the payload.
     *
     * @return a copy of the payload, if
     * this is a data record, null otherwise.
     */
    public final byte[] getPayload() {
        if (getType() == 1) {
            byte[] tmp;

            tmp = new byte[payload.length];
            System.arraycopy(payload, 0, tmp, 0, payload.length);
            return tmp;
        } else {
            return null;
        }
    }

    /**
     * Return the error code.
     *
     * @return the error code, or -1 if this is no error record.
     */
    public final int getId() {
        if (getType() == 2) {
            return id;
        } else {
            return -1;
        }
    }

    /**
     * Writes this record in its wire format.
     *
     * @return the encoded record.
     */
    public final byte[] serialize() {
        /* Header is 6 bytes; each field has a 2 byte tag and a 2 byte length */
        final int keysize = 4;
        // Example for a data record with a 3-character name, a 2-character label and a 5-byte
        // payload: 6 + 7 + 6 + 9 = 28 bytes.
        int size = 6;
        if (getType() == 1) {
            // The size uses the string length in characters, while the copy uses the encoded
            // bytes; they agree only when each character encodes to one byte.
            size += (keysize + name.length())
                    + (keysize + label.length())
                    + (keysize + payload.length);
        } else if (getType() == 2) {
            // The error record holds a 2-byte code field and a text field.
            size += (keysize + 2)
                    + (keysize + value.length());
        }

        byte[] msg;
        msg = new byte[size];

        /* Write header */
        ByteUtils.writeByte(msg, 0, 42);
        ByteUtils.writeByte(msg, 1, 4);
        ByteUtils.writeShort(msg, 2, NetworkManager.sequence());
        // The header length counts only the fields, not the 6 header bytes.
        ByteUtils.writeShort(msg, 2 + 2, size - 6);

        /* Write appropriate data */
        byte[] temp;

        int offset;
        offset = 0;
        if (getType() == 1) {
            /* Name field */
            ByteUtils.writeShort(msg, 6, 1);
            ByteUtils.writeShort(msg, 6 + 2, name.length());
            temp = ByteUtils.encodeString(name);
            System.arraycopy(temp, 0,
                             msg, 6 + keysize, temp.length);
            // Field offsets advance by the encoded length, so each field starts right after the
            // previous one.
            offset = 6 + (keysize + temp.length);

            /* Label field */
            ByteUtils.writeShort(msg, offset, 5);
            ByteUtils.writeShort(msg, offset + 2, label.length());
            temp = ByteUtils.encodeString(label);
            System.arraycopy(temp, 0, msg,
                             offset + keysize, temp.length);
            offset += (keysize + temp.length);

            /* Payload field */
            ByteUtils.writeShort(msg, offset, 6);
            ByteUtils.writeShort(msg, offset + 2, payload.length);
            System.arraycopy(payload, 0, msg, offset + keysize, payload.length);
        } else if (getType() == 2) {
            /* Error text field */
            ByteUtils.writeShort(msg, 6, 4);
            ByteUtils.writeShort(msg, 6 + 2, value.length());
            temp = ByteUtils.encodeString(value);
            System.arraycopy(temp, 0,
                             msg, 6 + keysize, temp.length);
            offset = 6 + (keysize + temp.length);

            /* Error code field */
            ByteUtils.writeShort(msg, offset, 8);
            ByteUtils.writeShort(msg, offset + 2, 2);
            ByteUtils.writeShort(msg, offset + keysize, id);
        }

        return msg;
    }

    /**
     * Parses a record from the given bytes.
     * <p>
     * Either the name, label and payload, or the id and value, or none
     * of them must be present.
     * </p>
     *
     * @return the parsed record.
     * @throws ProtocolException if a field is broken or the fields do not
     * make up a known record.
     */
    public static Record parse(byte[] msg, int offset, int size)
        throws ProtocolException {

        /* The record kind is in the header */
        int kind;

        // The record kind is read from the header before the fields, since a header-only record
        // has nothing else to tell it apart.
        kind = ByteUtils.readShort(msg, offset + 2);
        String name = null, label = null;
        byte[] payload = null;
        int id = -1;
        String value = null;

        byte[] temp;
        int i;
        int type;
        // Fields run from just past the 6-byte header to offset + size; each is a 2-byte tag, a
        // 2-byte length and its data.
        for (i = offset + 6; i < offset + size; ) {
            temp = ByteUtils.readBlock(msg, i);
            if (temp == null) {
                // A field that cannot be read stops the parse, since the position of the next
                // field is then unknown.
                throw new ProtocolException(135, 0);
            }
            type = ByteUtils.readShort(msg, i);

            // The position advances by the data length read, not by any length given by the
            // caller, so size must end on a field boundary.
            i += (4 + temp.length);

            switch (type) {
                case 1: {
                    name = ByteUtils.decodeString(temp);
                    break;
                }
                // Tags 11 and 4 both fill the text, and tags 8 and 9 both fill the code; a later
                // field of the same kind replaces an earlier one.
                case 11:
                case 4: {
                    value = ByteUtils.decodeString(temp);
                    break;
                }
                case 6: {
                    payload = temp;
                    break;
                }

                case 5: {
                    label = ByteUtils.decodeString(temp);
                    break;
                }

                case 8:
                case 9: {
                    id = ByteUtils.readShort(temp, 0);
                    break;
                }

                // Unknown tags are skipped so that added fields do not break parsing.
                default: {
                    /* Ignore it. */
                    break;
                }
            }
        }

        Record r;

        // Any extra field makes a data record invalid; an error record must have both code and
        // text, and a name field is not checked there.
        if ((name != null && label != null && payload != null && id == -1 && value == null)) {
            /* Data record */
            r = new Packet(name, label, payload);
        } else if (name == null && label == null && payload == null && id == -1 && value == null) {
            /* Header only */
            r = new Packet(kind);
        } else if ((label == null && payload == null && id != -1 && value != null)) {
            /* Error record */
            r = new Packet(id, value);
        } else {
            /* Missing stuff */
            throw new ProtocolException(135, 2);
        }
        return r;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {}

}
