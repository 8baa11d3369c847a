/*
 * Parses a byte stream of records, each starting with a one-byte tag. The constructor may read a
 * version byte, and readHeader must run next: it consumes the fixed header, whose trailing fields
 * depend on that version. After that, each readRecord call decodes one record into the same
 * RecordState, so a caller must copy anything it needs before the next call. The reader also keeps
 * state across records: dataOffset from '1', '2' and '3' records, the pending flag set by 'C' and
 * consumed by the next string-group record, and the active flag that signals the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

// Reads a binary record stream and exposes each record through the fields
// of a single RecordState that is reused on every readRecord() call.
public final class RecordReader {
    /**
     * Starts true; readRecord clears it at end of input or on a 'Q' record, so a caller loops
     * while it holds.
     */
    public boolean active;

    /**
     * Stays 0 when the constructor is told the stream is unversioned, so readHeader then reads
     * neither extraCount nor level.
     */
    public int version;
    public int fileSize;
    public int tagCount;
    public int stringCount;
    public int nameCount;
    public int extraCount;
    public int lineCount;
    public int sectionCount;
    public int entryCount;
    public int hashCount;
    public byte level;
    public String title;

    // Reused record state; cleared and refilled in place on each readRecord().
    private RecordState current = new RecordState();
    /**
     * Written by '1', '2' and '3' records and kept across later records, since RecordState.reset
     * never touches reader fields.
     */
    public int dataOffset;
    /**
     * Filled by each 'S' record; current.data points at this same array, so the next 'S' record
     * overwrites bytes a caller may still hold.
     */
    private byte[] typeBuf = new byte[4];
    /**
     * Set by a 'C' record and copied into flagD of the next string-group record, which then clears
     * it; other record types leave it unchanged.
     */
    private boolean pending;

    // Backing stream plus a working buffer used for string extraction.
    private InputStream stream;
    private DataInputStream input;
    /**
     * Sets the upper limit for readString: a declared length above 1536 raises IOException before
     * any bytes are read.
     */
    private byte[] buffer = new byte[1536];

    static {
        MultiME.classLoaded("ch");
    }

    /**
     * Only the optional version byte is read here; the header is left for readHeader.
     */
    public RecordReader(InputStream stream, boolean versioned) throws IOException {
        active = true;
        pending = false;
        this.stream = stream;
        this.input = new DataInputStream(stream);
        if (versioned) {
            this.version = this.input.readUnsignedByte();
        }
    }

    // Reads the stream-level header (size, counts, title).
    // The extra/level fields only exist in format versions above 4 and 5.
    public final void readHeader() throws IOException {
        this.fileSize = this.input.readInt();
        this.tagCount = this.input.readUnsignedShort();
        // Unused fields are still read so that the fields after them line up; dropping any read
        // would shift every later value.
        this.input.readUnsignedShort();
        this.stringCount = this.input.readUnsignedShort();
        this.nameCount = this.input.readUnsignedShort();
        this.input.readUnsignedShort();
        this.input.readInt();
        this.lineCount = this.input.readUnsignedShort();
        this.sectionCount = this.input.readUnsignedShort();
        this.entryCount = this.input.readUnsignedShort();
        this.input.readUnsignedShort();
        this.hashCount = this.input.readUnsignedShort();
        // Example: version 5 reads extraCount only, version 6 reads extraCount and level, and
        // version 4 or an unversioned stream reads neither.
        if (this.version > 4) {
            this.extraCount = this.input.readUnsignedShort();
        }
        if (this.version > 5) {
            this.level = this.input.readByte();
        }
        this.title = this.input.readUTF();
    }

    // Reads a length-prefixed string into the shared buffer, decodes it into
    // the given char array, and returns the decoded length.
    private int readString(char[] dest) throws IOException {
        // The length is unsigned, 0 to 65535; a zero length reads no bytes.
        int len = this.input.readUnsignedShort();
        if (len > this.buffer.length) {
            throw new IOException(new StringBuffer().append("string length ").append(len).append(" exceeds buffer size ").append(this.buffer.length).toString());
        }
        // readFully blocks until len bytes arrive or throws EOFException, so a truncated string
        // fails instead of coming back short.
        this.input.readFully(this.buffer, 0, len);
        // Decodes into dest from index 0; callers store the returned length in current.length.
        return Strings.decodeUtf(this.buffer, 0, len, dest, 0);
    }

    // Reads the next record into `current` (cleared first) and returns it.
    // Sets active=false when the stream ends or a terminating record is seen.
    public final RecordState readRecord() throws IOException {
        // Clearing first means fields this record type does not write read as their defaults: '-',
        // 0, null or false.
        this.current.reset();
        try {
            // Any IOException on the tag byte, EOFException included, is taken as end of stream
            // rather than thrown; the returned state then keeps type '-'.
            this.current.type = (char) this.input.readUnsignedByte();
        } catch (IOException e) {
            this.active = false;
            return this.current;
        }
        char opcode = this.current.type;
        switch (opcode) {
            case '+':
                // Compound record: recursively read the following inner record.
                readRecord();
                // flagE is set after the inner call returns, because that call's reset would
                // otherwise clear it; type now holds the inner record's tag, not '+'.
                this.current.flagE = true;
                break;
            case '0':
                this.current.countA = this.input.readUnsignedByte();
                break;
            case '1':
                this.dataOffset = this.input.readInt();
                // Continue reading through a BufferedInput wrapper.
                stream = new BufferedInput(stream, 512);
                // Every later read goes through this wrapper, including later records; a second
                // '1' record wraps the wrapper again.
                this.input = new DataInputStream(stream);
                break;
            case '2':
            case '3':
                this.dataOffset = this.input.readInt();
                break;
            case 'A':
                this.current.nameB = this.input.readUTF();
                break;
            case 'C':
                // A 'C' record has no payload; it only marks the next string-group record.
                this.pending = true;
                break;
            case 'D':
                this.current.flagsA = (short) this.input.readUnsignedShort();
                break;
            case 'F':
                this.current.labelA = this.input.readUTF();
                this.current.codeA = this.input.readUnsignedByte();
                this.current.labelB = this.input.readUTF();
                // An empty second label is stored as null, so callers test labelB for null alone.
                if (this.current.labelB != null && this.current.labelB.length() == 0) {
                    this.current.labelB = null;
                }
                break;
            case 'I':
                // Inline string body: three shorts (countB, countC, size) followed
                // by a length-prefixed string into current.chars.
                int countB = this.input.readUnsignedShort();
                int countC = this.input.readUnsignedShort();
                int size = this.input.readUnsignedShort();
                // The three shorts are kept in locals and copied into current only after
                // readString succeeds; length receives the decoded length.
                this.current.length = readString(this.current.chars);
                this.current.input = this.input;
                this.current.countB = countB;
                this.current.countC = countC;
                this.current.size = size;
                break;
            case 'J':
                this.current.countB = this.input.readUnsignedShort();
                this.current.countC = this.input.readUnsignedShort();
                break;
            case 'K':
                this.current.countB = this.input.readUnsignedShort();
                this.current.countC = this.input.readUnsignedShort();
                this.current.flagsB = (short) this.input.readUnsignedShort();
                break;
            case 'L':
            case 'P':
            case 'W':
            case 'm':
                this.current.length = readString(this.current.chars);
                break;
            case 'M':
                this.current.nameB = this.input.readUTF();
                this.current.nameA = this.input.readUTF();
                break;
            case 'N':
                this.current.nameA = this.input.readUTF();
                break;
            case 'O':
                // Only the first short goes into kind; the next two are read and dropped to keep
                // the stream aligned.
                this.current.kind = (char) this.input.readUnsignedShort();
                this.input.readUnsignedShort();
                this.input.readUnsignedShort();
                break;
            case 'Q':
                // 'Q' ends the stream even if more bytes follow; the record itself still returns
                // normally.
                this.active = false;
                break;
            case 'R':
                this.current.flagsA = (short) this.input.readUnsignedShort();
                break;
            case 'S':
                this.input.readFully(this.typeBuf);
                this.current.data = this.typeBuf;
                break;
            case 'T':
                this.current.length = readString(this.current.chars);
                break;
            case 'U':
                this.current.input = this.input;
                break;
            case 'Y':
                this.current.flagsB = (short) this.input.readUnsignedByte();
                break;
            case '\\':
                this.input.readUnsignedShort();
                // Skips an opaque block: one ignored short, then a byte count. skipBytes may skip
                // fewer bytes at end of input, and that is reported as IOException.
                int skip = this.input.readUnsignedShort();
                if (this.input.skipBytes(skip) < skip) {
                    throw new IOException(new StringBuffer().append("couldn't skip ").append(skip).append(" bytes when parsin extension").toString());
                }
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'e':
            case 'h':
            case 'i':
            case 'o':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':
                // String group: most letters read two UTF fields; 'c', 'o' and
                // 'r' add a flag byte; 's' reads one UTF field, a flag byte and a short.
                this.current.flagD = this.pending;
                switch (opcode) {
                    case 'a':
                    case 'b':
                    case 'e':
                    case 'h':
                    case 'i':
                    case 'p':
                    case 'u':
                    case 'x':
                        // Plain variants: two UTF fields.
                        this.current.textA = this.input.readUTF();
                        this.current.textB = this.input.readUTF();
                        break;
                    case 'c':
                    case 'r':
                        // Two UTF fields plus a trailing non-zero flag byte.
                        this.current.textA = this.input.readUTF();
                        this.current.textB = this.input.readUTF();
                        this.current.flagC = this.input.readByte() != 0;
                        break;
                    case 'o':
                        // Two UTF fields plus a trailing non-zero flag byte.
                        this.current.textA = this.input.readUTF();
                        this.current.textB = this.input.readUTF();
                        this.current.flagC = this.input.readByte() != 0;
                        break;
                    case 's':
                        // One UTF field, a non-zero flag byte, and a short.
                        this.current.textA = this.input.readUTF();
                        this.current.flagC = this.input.readByte() != 0;
                        this.current.shortA = this.input.readShort();
                        break;
                }
                // Cleared after every string-group record, so one 'C' marks only the next one.
                this.pending = false;
                break;
            case 'k':
                this.current.kind = (char) this.input.readUnsignedByte();
                this.current.nameA = this.input.readUTF();
                break;
            case 'y':
                this.current.flagsB = (short) this.input.readUnsignedShort();
                break;
            // Tags not listed carry no payload here: only type is set, and the next byte read is
            // taken as the next tag.
            default:
                break;
        }
        return this.current;
    }

    /**
     * Makes the same call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ch");
    }

    // Empty cleanup hook for the class-load interception mechanism.
    public static void staticSuperCleaningRoutine() {
    }
}
