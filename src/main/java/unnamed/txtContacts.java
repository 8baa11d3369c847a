package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.List;

import multime.MultiME;

class txtContacts implements ContactSource {

    Stream is;
    StringBuffer buf;
    byte[] byte_buf;
    int remain, count, pos;

    static {
        MultiME.classLoaded("txtContacts");
    }

    /**
     * Sends back the next character from the active input stream.
     * The file is read in blocks of up to 512 bytes, and each character
     * is made of two bytes, low byte first.
     *
     * @return the next character, or '\0' at the end of the data.
     */
    char readChar()
        throws IOException {

        // A new block is read only once the current one is used up; remain counts the file bytes
        // not yet requested.
        if (pos >= count) {
            int size, optimal;

            if (remain <= 0) {
                return '\0';
            }
            size = remain;
            optimal = 512;

            if (size > optimal) {
                size = optimal;
            }
            remain -= size;
            count = is.read(byte_buf, 0, size);
            // A short read ends the file early, so no further blocks are asked for.
            if (count != size) {
                remain = 0;
            }
            pos = 0;
        }

        // A lone trailing byte cannot form a character and counts as the end, as does a character
        // 0 in the data.
        if (count == 0 || (pos + 1) >= count) {
            return '\0';
        }

        char lo, hi;
        lo = (char) (byte_buf[pos++] & 255);
        hi = (char) (byte_buf[pos++] & 255);
        // Low byte first: bytes 0x41, 0x00 give 'A' (0x0041).
        lo = (char) (lo | (hi << 8));
        return lo;
    }

    /**
     * Reads the next token into the internal buffer. Leading spaces are
     * skipped; the token ends at the next control character, so an empty
     * field gives an empty token, or at the end of the data.
     *
     * @return the character that ended the token, or '\0' at the end of the data
     */
    char readToken()
        throws IOException {

        boolean start = true;
        char c = '\0';
        buf.setLength(0);

        while ((c = readChar()) != '\0') {
            // Only leading spaces are skipped; a space inside the token is kept, so a token may
            // contain spaces.
            if (start && c == ' ') {
                continue;
            }
            start = false;
            // A tab or line break ends the token, and the ending character is returned so the
            // caller can tell it from the end of data.
            if (c > 0 && c < ' ') {
                break;
            }
            buf.append(c);
        }
        return c;
    }

    /**
     * Loads the contacts from the file named by the "contacts" setting.
     * The first line is skipped; after that, the two tab-separated tokens
     * of a line form a pair, and every pair with two non-empty tokens
     * becomes one list entry.
     *
     * @return the list, the first tokens and the second tokens; each is
     * null when nothing could be read.
     */
    public Object[] load() {
        /* Init */
        is = null;
        buf = null;
        byte_buf = null;

        Object [] vals = null;
        List list = null;
        Vector firstTokens = null;
        Vector secondTokens = null;

        String path = Settings.getString("contacts", "");
        if (path.length() > 0) {
            try {
                buf = new StringBuffer(64);
                byte_buf = new byte[512];
                is = Stream.open(path, 2);
                count = 0;
                remain = is.size();
                pos = 0;

                /* Skip rest of first line */
                char ch;
                // The first line is skipped whatever it holds; a file without a line break gives
                // no list at all.
                while ((ch = readChar()) != '\0' && (ch != '\n' && ch != '\r'))
                    ;

                if (ch != '\0') {
                    String ll = MailMan.getText("ot19");
                    list = new List(ll, List.MULTIPLE);
                    firstTokens = new Vector(50, 50);
                    secondTokens = new Vector(50, 50);

                    /* Load all token pairs until EOF */
                    while ((ch = readToken()) != '\0') {
                        String s1 = buf.toString();
                        // A token that does not end at a tab has no partner on its line.
                        if (ch != '\t') {
                            continue;
                        }
                        // A first token without a partner at the end of the data is dropped; the
                        // second token of the last line may end at the end of the data.
                        if (readToken() == '\0' && buf.length() == 0) {
                            break;
                        }

                        String s2 = buf.toString();
                        // Pairs with an empty half are skipped and stay out of all three results,
                        // which therefore keep equal lengths and matching indexes.
                        if (s1.length() > 0 && s2.length() > 0) {
                            StringBuffer tmp = new StringBuffer();
                            tmp.append(s1);
                            tmp.append(' ');
                            tmp.append(s2);
                            list.append(tmp.toString(), null);
                            firstTokens.addElement(s1);
                            secondTokens.addElement(s2);
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        // The file is closed on every path, and the buffers are dropped so they do not stay held
        // after loading.
        try {
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {
        }
        is = null;
        buf = null;
        byte_buf = null;
        vals = new Object[3];
        vals[0] = list;
        vals[1] = firstTokens;
        vals[2] = secondTokens;
        return vals;
    }

    /**
     * Returns the title of the contact list.
     */
    public String getTitle() {
        return MailMan.getText("ot19");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("txtContacts");
    }

    public static void staticSuperCleaningRoutine() {}

}
