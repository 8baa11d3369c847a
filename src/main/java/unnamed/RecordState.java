/*
 * Holds every field that any record type can fill; reset returns most of them to defaults between
 * records. The 512-char array is allocated once and reused as the decode target for string
 * records, so its contents stay until they are overwritten.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

// Mutable holder for the most recently parsed record. RecordReader reuses a
// single instance across calls.
public final class RecordState {
    public char type;
    public short flagsA;
    public String nameA;
    public char kind;
    public byte[] data;
    public short flagsB;
    public String nameB;
    public int countA;
    public String labelA;
    public String labelB;
    public int codeA;
    public String textA;
    public String textB;
    public boolean flagC;
    public short shortA;
    public boolean flagD;
    public boolean flagE;
    public int countB;
    public int countC;
    public int size;
    public int length;
    /**
     * Allocated once and never cleared; only the first length characters belong to the current
     * record.
     */
    public char[] chars;
    public DataInputStream input;

    static {
        MultiME.classLoaded("ci");
    }

    // Clears the per-record fields; size, length, nameB and flagD are left as they are.
    public final void reset() {
        // '-' marks that no tag was read, which is also what a failed tag read leaves.
        this.type = '-';
        this.flagsA = (short) 0;
        this.flagsB = (short) 0;
        this.nameA = null;
        this.data = null;
        this.countA = 0;
        this.countB = 0;
        this.countC = 0;
        this.labelA = null;
        this.labelB = null;
        this.codeA = 0;
        this.textA = null;
        this.textB = null;
        this.flagC = false;
        this.shortA = (short) 0;
        this.flagE = false;
        this.kind = '-';
        this.input = null;
    }

    public RecordState() {
        this.type = '-';
        this.chars = new char[512];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ci");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
