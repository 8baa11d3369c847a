/*
 * One chunk of file content, stored as a record in the data table together with the id of the
 * chunk that follows it, so a file's bytes form a chain of these records. load parses the same
 * field order that serialize writes: flags word, own id, marker byte, next id, then the content
 * buffer. save inserts the record the first time and updates it afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

class FileDataEntry extends StoreEntry {

    /**
     * Buffer of 1000 bytes, allocated once by reset and reused; contentBytesWritten counts how
     * much of it a writer has filled.
     */
    byte[] content = null;

    int contentBytesWritten = 0;

    long ownerId;

    long chunkId;

    long nextId;

    protected boolean unsaved = true;

    boolean load(byte data[], int size) throws Throwable {
        reset();
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, size);
        DataInputStream dis = new DataInputStream(bais);
        ownerIdFlags = dis.readInt();
        chunkId = entryId = dis.readLong();
        dis.readByte();// marker byte, always written as 1
        nextId = dis.readLong();
        dis.read(content);
        unsaved = false;
        return true;
    }

    String getName() {
        return null;
    }

    Chunk getChunk(int id) {
        return null;
    }

    Image getIcon() {
        return null;
    }

    ByteBufferStream serialize() throws Throwable {
        // 21 bytes of fixed fields (int, long, byte, long), plus the content, plus 32 spare bytes;
        // this gives 1053 for a 1000-byte chunk.
        int len = 21 + content.length + 32;
        ByteBufferStream bos = new ByteBufferStream(len);
        DataOutputStream dos = new DataOutputStream(bos);
        // Keeps the low 16 flag bits and puts the low 16 bits of this chunk's id in the high half,
        // e.g. id 0x12345 gives 0x2345 there; FileInStore.IdFilter checks this half before comparing
        // the full id.
        ownerIdFlags = (ownerIdFlags & 0xFFFF) | (int) ((chunkId & 0xFFFF) << 16);
        dos.writeInt(ownerIdFlags);
        dos.writeLong(entryId = chunkId);
        dos.writeByte(1);
        dos.writeLong(nextId);
        dos.write(content);
        dos.flush();
        return bos;
    }

    boolean save() {
        boolean wasSaved;
        EntryTable etable = FileInStore.getDataTable();
        if (unsaved) {
            wasSaved = etable.insert(this, false) != null;
        } else {
            wasSaved = etable.update(this);
        }
        // unsaved is cleared only after a store call succeeds, so a failed first insert is tried
        // again as an insert.
        if (wasSaved) {
            unsaved = false;
        }
        return wasSaved;
    }

    void reset() {
        contentBytesWritten = 0;
        if (content == null) {
            content = new byte[1000];
        }
    }

    public FileDataEntry() {
    }

    /**
     * Class Initialisation
     */
    static {
        MultiME.classLoaded("FileDataEntry");
    }

    /**
     * After cloning, CLINIT code.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FileDataEntry");
    }

    /**
     * This method resets the class to the way it was after class
     * initialization.
     */
    public static void staticSuperCleaningRoutine() {
    }

}
