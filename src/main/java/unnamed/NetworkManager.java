package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import multime.MultiME;

/**
 * Holds the connection to the messenger server and numbers the frames sent on it.
 */
public final class NetworkManager {

    public static Connection connection;
    private static int sequence;

    static {
        MultiME.classLoaded("f");
        connection = new DefaultConnection();
        sequence = 0;
    }

    /** A connection that sends and receives framed records. */
    public static abstract class Connection {
        /** Connects to "host:port". */
        public abstract void open(String address) throws ProtocolException;

        /** Writes the record's frame. */
        public abstract void send(Record r) throws ProtocolException;

        /** Blocks until the next record arrives. */
        public abstract Record receive() throws ProtocolException;

        public abstract void close();
    }

    /** A plain socket; open drops the socket it had before. */
    public static class DefaultConnection extends Connection {
        private StreamConnection socket;
        private DataInputStream in;
        private OutputStream out;

        public void open(String address) throws ProtocolException {
            close();
            try {
                socket = (StreamConnection) Connector.open("socket://" + address);
                in = socket.openDataInputStream();
                out = socket.openOutputStream();
            } catch (IOException ex) {
                // an address that cannot be reached counts as a bad server answer
                throw new ProtocolException(100, 1);
            }
        }

        public synchronized void send(Record r) throws ProtocolException {
            try {
                out.write(r.serialize());
                out.flush();
            } catch (IOException ex) {
                throw new ProtocolException(100, 1);
            }
        }

        public Record receive() throws ProtocolException {
            DataInputStream s = in;
            byte[] frame;
            try {
                frame = new byte[6];
                s.readFully(frame);
                byte[] whole = new byte[6 + ByteUtils.readShort(frame, 4)];
                System.arraycopy(frame, 0, whole, 0, 6);
                s.readFully(whole, 6, whole.length - 6);
                frame = whole;
            } catch (IOException ex) {
                throw new ProtocolException(100, 1);
            }
            return parse(frame);
        }

        public void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ex) {
                // already closed
            }
            socket = null;
        }
    }

    /**
     * Reads a whole frame by its channel: 1 LoginRequest, 2 FamilyPacket, 3 IncomingPacket, 4 Packet.
     * A frame that does not start with 42 or has another channel gives (135, 1).
     */
    public static Record parse(byte[] frame) throws ProtocolException {
        if (frame.length < 6 || frame[0] != 42) {
            throw new ProtocolException(135, 1);
        }
        byte[] body = new byte[frame.length - 6];
        System.arraycopy(frame, 6, body, 0, body.length);
        try {
            switch (frame[1]) {
                case 1: return LoginRequest.parse(body);
                case 2: return FamilyPacket.parse(body);
                case 3: return IncomingPacket.parse(body);
                case 4: return Packet.parse(frame, 0, frame.length);
            }
        } catch (RuntimeException ex) {
            // a body too short for its fields
            throw new ProtocolException(135, 0);
        }
        throw new ProtocolException(135, 1);
    }

    /** The next 16-bit frame number. */
    public static synchronized int sequence() {
        sequence = (sequence + 1) & 0xFFFF;
        return sequence;
    }

    /** Server lists are not used by this client. */
    public static void configure(String[] servers) {
    }

    /** Nothing of the login is kept. */
    public static void reset() {
    }

    /** No handler takes over a failed login; it is reported. */
    public static boolean handle(ProtocolException ex) {
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("f");
        connection = new DefaultConnection();
        sequence = 0;
    }

    public static void staticSuperCleaningRoutine() {}

}
