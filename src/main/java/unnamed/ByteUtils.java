package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import multime.MultiME;

/**
 * Byte and text helpers of the messenger protocol. Shorts and the 4-byte values are big-endian
 * unless a reader is given false, which reads little-endian. Text is one byte per character,
 * as the callers size their arrays by character count.
 */
public final class ByteUtils {

    /** Appended to the hash input of the keyed login; the login server knows the same bytes. */
    public static byte[] signKey;

    static {
        MultiME.classLoaded("a");
        signKey = "unnamed messenger key".getBytes();
    }

    public static void writeByte(byte[] b, int off, int v) {
        b[off] = (byte) v;
    }

    public static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** Writes 4 bytes, big-endian. */
    public static void writeUInt(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    public static int readByte(byte[] b, int off) {
        return b[off] & 0xFF;
    }

    public static int readShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** Reads 2 bytes; false reads them little-endian. */
    public static int readShort(byte[] b, int off, boolean bigEndian) {
        return bigEndian ? readShort(b, off) : ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
    }

    /** Reads 4 bytes, unsigned; false reads them little-endian. */
    public static long readUInt(byte[] b, int off, boolean bigEndian) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (b[bigEndian ? off + i : off + 3 - i] & 0xFF);
        }
        return v;
    }

    public static long readUInt(byte[] b, int off) {
        return readUInt(b, off, true);
    }

    /**
     * Reads the value of the block at off: a short key, a short length and the value. Returns
     * null if the block passes the end of the array.
     */
    public static byte[] readBlock(byte[] b, int off) {
        if (off + 4 > b.length) {
            return null;
        }
        int len = readShort(b, off + 2);
        if (off + 4 + len > b.length) {
            return null;
        }
        byte[] v = new byte[len];
        System.arraycopy(b, off + 4, v, 0, len);
        return v;
    }

    /** One byte per character (its low 8 bits); null gives no bytes. */
    public static byte[] encodeString(String s) {
        if (s == null) {
            return new byte[0];
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /** true encodes UTF-8, as the server reads a contact's name and an authorisation reason. */
    public static byte[] encodeString(String s, boolean utf8) {
        if (utf8 && s != null) {
            try {
                return s.getBytes("UTF-8");
            } catch (java.io.UnsupportedEncodingException ex) {
                // fall back to one byte per character
            }
        }
        return encodeString(s);
    }

    public static String decodeString(byte[] b) {
        return decodeString(b, 0, b.length, 0);
    }

    /** true decodes UTF-8, as the server writes nicknames. */
    public static String decodeString(byte[] b, boolean utf8) {
        return decodeString(b, 0, b.length, utf8 ? 1 : 0);
    }

    /** The decoding for these bytes: 1 if they are well-formed UTF-8, else 0 (one byte each). */
    public static int encodingOf(byte[] b, int off, int len) {
        for (int i = off; i < off + len; ) {
            int c = b[i] & 0xFF;
            int n = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : -1;
            if (n < 0 || i + n >= off + len && n > 0) {
                return 0;
            }
            for (int k = 1; k <= n; k++) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return 0;
                }
            }
            i += n + 1;
        }
        return 1;
    }

    public static String decodeString(byte[] b, int off, int len, int encoding) {
        if (encoding == 1) {
            try {
                return new String(b, off, len, "UTF-8");
            } catch (java.io.UnsupportedEncodingException ex) {
                // fall back to one byte per character
            }
        }
        StringBuffer sb = new StringBuffer(len);
        for (int i = off; i < off + len; i++) {
            sb.append((char) (b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Line ends become LF. */
    public static String normalize(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    continue;
                }
                c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Milliseconds of the given UTC date and time. */
    public static long combine(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, mo - 1);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mi);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    /** The time to show; it stays the same instant, as formatTime shows it in the local zone. */
    public static long toDisplayTime(long t) {
        return t;
    }

    public static long currentTime(boolean flag) {
        // the flag's meaning is not recoverable; both give the current time
        return System.currentTimeMillis();
    }

    /** "dd.mm.yyyy hh:mm" in the local zone; the flag is not recoverable (callers pass false). */
    public static String formatTime(boolean flag, long t) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(t));
        return two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR) + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":"
                + two(c.get(Calendar.MINUTE));
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    /** Halves the client version value; the code needs 512 to give 256. */
    public static int toShortValue(int v) {
        return (v >>> 1) & 0xFFFF;
    }

    /** MD5 of the bytes (16 bytes). */
    public static byte[] sign(byte[] in) {
        int n = ((in.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[n];
        System.arraycopy(in, 0, m, 0, in.length);
        m[in.length] = (byte) 0x80;
        long bits = (long) in.length * 8;
        for (int i = 0; i < 8; i++) {
            m[n - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int blk = 0; blk < n; blk += 64) {
            for (int i = 0; i < 16; i++) {
                x[i] = (m[blk + 4 * i] & 0xFF) | (m[blk + 4 * i + 1] & 0xFF) << 8
                        | (m[blk + 4 * i + 2] & 0xFF) << 16 | (m[blk + 4 * i + 3] & 0xFF) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int r = a + f + K[i] + x[g];
                b = b + ((r << S[(i >> 4) * 4 + (i & 3)]) | (r >>> (32 - S[(i >> 4) * 4 + (i & 3)])));
                a = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        }
        return out;
    }

    private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("a");
        signKey = "unnamed messenger key".getBytes();
    }

    public static void staticSuperCleaningRoutine() {}

}
