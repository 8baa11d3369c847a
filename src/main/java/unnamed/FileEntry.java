/*
 * Directory record for one stored file, holding its name, byte length, its own id and the id of
 * its first data chunk. serialize writes the flags word, id, a marker byte, head id, name and
 * length in that order, and load reads them back the same way. save inserts the record into the
 * entry table the first time and updates it afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

class FileEntry extends StoreEntry {

    /**
     * fileId is also written as entryId; dataHead is the id of the first FileDataEntry in the
     * content chain.
     */
    long fileId, dataHead;

    String name = "";

    /**
     * Total bytes written to the file; it is set when a writer commits.
     */
    int length = 0;

    protected boolean unsaved = true;

    boolean load(byte data[], int size) throws Throwable {
        ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, size);
        DataInputStream dis = new DataInputStream(bis);
        ownerIdFlags = dis.readInt();
        fileId = entryId = dis.readLong();
        dis.readByte();// marker byte, always written as 1
        dataHead = dis.readLong();
        name = dis.readUTF();
        length = dis.readInt();
        unsaved = false;
        return true;
    }

    boolean save() {
        boolean wasSaved;
        EntryTable etable = FileInStore.getEntryTable();
        if (unsaved) {
            wasSaved = etable.insert(this, false) != null;
        } else {
            wasSaved = etable.update(this);
        }
        // unsaved is cleared only on success, so a failed insert is retried as an insert next
        // time.
        if (wasSaved) {
            unsaved = false;
        }
        return wasSaved;
    }

    String getName() {
        return name;
    }

    Chunk getChunk(int id) {
        return null;
    }

    Image getIcon() {
        return null;
    }

    ByteBufferStream serialize() throws Throwable {
        // Capacity estimate from the 21 bytes of fixed fields, a length prefix, the name's
        // character count and the trailing int, plus 32 spare bytes.
        int len = 25 + name.length() + 4 + 32;
        ByteBufferStream bos = new ByteBufferStream(len);
        DataOutputStream dos = new DataOutputStream(bos);
        // low 16 bits: flags, high 16 bits: low bits of the file id
        ownerIdFlags = (ownerIdFlags & 0xFFFF)
                | (int) ((fileId & 0xFFFF) << 16);
        dos.writeInt(ownerIdFlags);
        dos.writeLong(entryId = fileId);
        dos.writeByte(1);
        dos.writeLong(dataHead);
        dos.writeUTF(name);
        dos.writeInt(length);
        dos.flush();
        return bos;
    }

    public FileEntry() {
    }

    public FileEntry(String name) {
        this.name = name;
    }

    /**
     * Class Initialisation
     */
    static {
        MultiME.classLoaded("FileEntry");
    }

    /**
     * After cloning, CLINIT code.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FileEntry");
    }

    /**
     * This method resets the class to the way it was after class
     * initialization.
     */
    public static void staticSuperCleaningRoutine() {
    }

}
