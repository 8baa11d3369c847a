/*
 * The browser's texts and app-wide state: the string table (resource /strings.txt, lines
 * "n=text"), the values kept in the record store "browser" (record 1 AutoSaver's settings,
 * record 2 the name.ext value and the bookmarks, record 3 the session), the file API detection
 * and the UTF-8 codecs the page and bookmark readers use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public final class Strings {
    static {
        MultiME.classLoaded("cb");
    }

    /**
     * Indexed by string number and filled only when getString first finds it null; numbers with no
     * line in the resource stay null and read back as "".
     */
    private static String[] table;
    public static Browser midlet;
    public static FakeDisplay display;
    public static boolean runInline;
    public static boolean exiting;
    public static long cacheBytes;
    public static long fileBytes;
    public static String namePart;
    public static String extPart;
    public static String userAgent;
    public static int menuMode;
    public static Vector bookmarks = new Vector();
    /**
     * Mirrors record 3, so saveState can tell whether the session changed before writing.
     */
    private static String savedState;

    public static String getString(int n) {
        if (table == null) {
            prepare();
        }
        // A number of 400 or more, or one with no line, gives "" instead of failing; n must not be
        // negative.
        return n < table.length && table[n] != null ? table[n] : "";
    }

    public static String get(int n) {
        return getString(n);
    }

    public static void attach(Browser m) {
        midlet = m;
        display = FakeDisplay.getDisplay(m);
    }

    // Loads the string table.
    public static void prepare() {
        // Keys must be whole numbers from 0 to 399; any other key raises a runtime exception,
        // which the IOException catch below does not stop.
        table = new String[400];
        try {
            String text = new String(resourceBytes("/strings.txt"), "UTF-8");
            // Walks the text one line at a time: end is the next newline, or the text end for a
            // last line without one, and start resumes just past it. For "5=Back\n" slot 5 gets
            // "Back"; a "\r" before the newline stays in the value.
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                int eq = line.indexOf('=');
                // eq > 0 skips blank lines and lines that start with '='; a later line with the
                // same number replaces the earlier one.
                if (eq > 0) {
                    table[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
                }
            }
        } catch (IOException e) {
        }
    }

    // The font only needs its line height.
    public static void prepare(FontSpec spec, boolean unused) {
        // A height of 0 means not yet measured, so the font is asked only once per FontSpec.
        if (spec.height == 0) {
            spec.height = spec.font.getHeight();
        }
    }

    public static int measure(FontSpec spec, String text, boolean unused) {
        return spec.font.stringWidth(text);
    }

    // Reads the JAD settings and the stored values, and finds the phone's file API.
    public static void setup() {
        String mode = midlet.getAppProperty("Browser-Mode");
        // A missing property gives mode 1; a value that is not a number makes setup throw.
        AppScreens.mode = mode == null ? 1 : Integer.parseInt(mode.trim());
        AppScreens.fileApi = 0;
        // The class of the connection returned for drive c picks the file API: 3 JSR-75, 2
        // Siemens, 1 Motorola. Any failure, including a class the phone lacks, leaves 0.
        try {
            Connection c = Connector.open("file:///c/");
            if (c instanceof javax.microedition.io.file.FileConnection) {
                AppScreens.fileApi = 3;
            } else if (c instanceof com.siemens.mp.io.file.FileConnection) {
                AppScreens.fileApi = 2;
            } else if (c instanceof com.motorola.io.FileConnection) {
                AppScreens.fileApi = 1;
            }
            c.close();
        } catch (Throwable e) {
        }
        AutoSaver.load();
        // Record 2 holds a flag, namePart and extPart only when the flag is set, a bookmark count,
        // then per bookmark two UTF strings, an icon length with its bytes and one byte, which is
        // the order persist writes.
        DataInputStream in = readRecord(2);
        try {
            if (in != null) {
                if (in.readBoolean()) {
                    namePart = in.readUTF();
                    extPart = in.readUTF();
                }
                bookmarks = new Vector();
                for (int n = in.readInt(); n > 0; n--) {
                    // Each bookmark is an Object[4]: two strings, the icon bytes and a Byte.
                    Object[] mark = { in.readUTF(), in.readUTF(), new byte[in.readInt()], null };
                    in.readFully((byte[]) mark[2]);
                    mark[3] = new Byte(in.readByte());
                    bookmarks.addElement(mark);
                }
            }
            in = readRecord(3);
            savedState = in == null ? null : in.readUTF();
        } catch (IOException e) {
        }
    }

    // The last saved session (the page address), or null.
    public static String loadState() {
        return savedState;
    }

    public static void saveState(String data) {
        // Null or unchanged data writes nothing, sparing a record store write.
        if (data != null && !data.equals(savedState)) {
            savedState = data;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new DataOutputStream(out).writeUTF(data);
            } catch (IOException e) {
            }
            writeRecord(3, out);
        }
    }

    public static void shutdown() {
        AutoSaver.stop();
    }

    // Keeps the name.ext value and the bookmarks.
    public static void persist() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(namePart != null && extPart != null);
            if (namePart != null && extPart != null) {
                out.writeUTF(namePart);
                out.writeUTF(extPart);
            }
            // A null list is stored as zero bookmarks, a null icon as length 0 and a null Byte as
            // 0, so setup can read every entry back.
            out.writeInt(bookmarks == null ? 0 : bookmarks.size());
            for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
                Object[] mark = (Object[]) bookmarks.elementAt(i);
                byte[] icon = mark[2] == null ? new byte[0] : (byte[]) mark[2];
                out.writeUTF((String) mark[0]);
                out.writeUTF((String) mark[1]);
                out.writeInt(icon.length);
                out.write(icon);
                out.writeByte(mark[3] == null ? 0 : ((Byte) mark[3]).byteValue());
            }
        } catch (IOException e) {
        }
        writeRecord(2, bytes);
    }

    static void writeRecord(int id, ByteArrayOutputStream data) {
        try {
            RecordStore rs = MultiME.openRecordStore("browser", true, "cb");
            // setRecord needs the id to exist, so empty records are added until the next id passes
            // it. In a new store, records 1, 2 and 3 are added before record 3 is set.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data.toByteArray(), 0, data.size());
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static DataInputStream readRecord(int id) {
        try {
            RecordStore rs = MultiME.openRecordStore("browser", true, "cb");
            // An id not yet added, or an empty placeholder left by writeRecord, reads as null, as
            // does any store error.
            byte[] b = rs.getNextRecordID() > id ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return b == null || b.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(b));
        } catch (Exception e) {
            return null;
        }
    }

    public static int readShort(byte[] b, int off) {
        // Big-endian and unsigned: bytes 0x01, 0x02 give 258.
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    // UTF-8 to chars; stops at the end of dst and returns the number of chars written.
    public static int decodeUtf(byte[] src, int off, int len, char[] dst, int dstOff) {
        int d = dstOff;
        for (int end = off + len; off < end && d < dst.length; d++) {
            int c = src[off++] & 0xff;
            // A lead byte of 0xE0 or more takes two continuation bytes, one of 0xC0 or more takes
            // one; when too few bytes remain, or for any other byte, the byte itself becomes the
            // char. 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
            if (c >= 0xe0 && off + 1 < end) {
                c = (c & 0x0f) << 12 | (src[off++] & 0x3f) << 6 | src[off++] & 0x3f;
            } else if (c >= 0xc0 && off < end) {
                c = (c & 0x1f) << 6 | src[off++] & 0x3f;
            }
            dst[d] = (char) c;
        }
        return d - dstOff;
    }

    // Chars to UTF-8; returns the number of bytes written.
    public static int encodeUtf(char[] src, int off, int len, byte[] dst, int dstOff) {
        int d = dstOff;
        for (int end = off + len; off < end; off++) {
            char c = src[off];
            // Char 0 fails c > 0 and goes to the two-byte branch, giving 0xC0 0x80, so the output
            // holds no zero byte; dst must have room for up to three bytes per char.
            if (c > 0 && c < 0x80) {
                dst[d++] = (byte) c;
            } else if (c < 0x800) {
                dst[d++] = (byte) (0xc0 | c >> 6);
                dst[d++] = (byte) (0x80 | c & 0x3f);
            } else {
                dst[d++] = (byte) (0xe0 | c >> 12);
                dst[d++] = (byte) (0x80 | c >> 6 & 0x3f);
                dst[d++] = (byte) (0x80 | c & 0x3f);
            }
        }
        return d - dstOff;
    }

    // The default 12x12 bookmark icon.
    public static byte[] defaultIcon() {
        return resourceBytes("/bookmark.png");
    }

    /**
     * A failed read returns the bytes read so far, an empty array if none.
     */
    private static byte[] resourceBytes(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = resourceStream(path);
            for (int b; (b = in.read()) != -1;) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    public static InputStream resourceStream(String path) {
        return MultiME.getResourceAsStream(Strings.class, path, "cb");
    }

    public static Image loadImage(String path) {
        try {
            return MultiME.createImage(path, "cb");
        } catch (IOException e) {
            return null;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cb");
        // Only the bookmark list is rebuilt; table is loaded again by getString, and midlet and
        // display are set again by attach.
        bookmarks = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        table = null;
        midlet = null;
        display = null;
        bookmarks = null;
    }
}
