/*
 * Maps text keys to messenger strings. The table is loaded from the bundled resource on the first
 * lookup, and later calls are answered from memory. A key with no entry comes back unchanged as
 * its own text. staticClinitSuperClone drops the table, so the next get reads the resource again.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import multime.MultiME;

/**
 * The messenger's texts, read once from /messenger_texts.txt: one "key=text" per line.
 */
public final class Texts {

    private static Hashtable table;

    static {
        MultiME.classLoaded("A");
    }

    public static String get(String key) {
        if (table == null) {
            table = new Hashtable();
            try {
                InputStream in = MultiME.getResourceAsStream(Texts.class, "/messenger_texts.txt", "A");
                InputStreamReader r = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = r.read();
                    // A line ends at '\n' or at end of stream, so a last line without a newline is
                    // still stored; '\r' is dropped, so CRLF files parse the same.
                    if (c == '\n' || c == -1) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        // Splits at the first '=': "a=b=c" gives key "a" and text "b=c". A line
                        // that starts with '=' or has none is skipped, and a repeated key keeps
                        // its last text.
                        if (eq > 0) {
                            table.put(s.substring(0, eq), s.substring(eq + 1));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                r.close();
            } catch (Exception ex) {
                // If reading fails, the entries read so far stay in the table and the resource is
                // not tried again.
                Logger.print("no texts: " + ex);
            }
        }
        String t = (String) table.get(key);
        return t == null ? key : t;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("A");
        table = null;
    }

    public static void staticSuperCleaningRoutine() {}

}
