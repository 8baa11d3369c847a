/*
 * Not a stand-in itself: the piece the two phone file API stand-ins share (MotorolaFileSystem in
 * com.motorola.io, SiemensFileSystem in com.siemens.mp.io.file). Registered with MicroEmulator
 * (--impl), it gives the "file" scheme of Connector to the phone's file connection, which also
 * unregisters MicroEmulator's JSR-75 API, and keeps the phone's two roots in the emulator's folders
 * c/ and e/ (user.home/.microemulator/filesystem/). The file work is done by MicroEmulator's own
 * file connection; FileBase passes on the members that both phones' connections have.
 */
package phonefiles;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public abstract class PhoneFileSystem implements ImplementationInitialization {
	private final String phoneRoot;
	private final String cardRoot;

	/** The phone's roots as its file URLs write them, e.g. "a/" and "b/". */
	protected PhoneFileSystem(String phoneRoot, String cardRoot) {
		this.phoneRoot = "file:///" + phoneRoot;
		this.cardRoot = "file:///" + cardRoot;
	}

	/** The phone's connection over MicroEmulator's. */
	protected abstract Connection wrap(FileConnection file);

	public void registerImplementation(Map parameters) {
		new FileSystem().registerImplementation(parameters);
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String url, int mode, boolean timeouts) throws IOException {
				if (url.startsWith(phoneRoot)) url = "file:///c/" + url.substring(phoneRoot.length());
				if (url.startsWith(cardRoot)) url = "file:///e/" + url.substring(cardRoot.length());
				return wrap((FileConnection) files.open(url, mode, timeouts));
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public static class FileBase {
		protected final FileConnection file;

		protected FileBase(FileConnection file) {
			this.file = file;
		}

		public long availableSize() {
			return file.availableSize();
		}

		public long totalSize() {
			return file.totalSize();
		}

		public long lastModified() {
			return file.lastModified();
		}

		public boolean exists() {
			return file.exists();
		}

		public long fileSize() throws IOException {
			return file.fileSize();
		}

		public long directorySize(boolean includeSubDirs) throws IOException {
			return file.directorySize(includeSubDirs);
		}

		public void mkdir() throws IOException {
			file.mkdir();
		}

		public void create() throws IOException {
			file.create();
		}

		public void setReadable(boolean readable) throws IOException {
			file.setReadable(readable);
		}

		public void setHidden(boolean hidden) throws IOException {
			file.setHidden(hidden);
		}

		public InputStream openInputStream() throws IOException {
			return file.openInputStream();
		}

		public DataInputStream openDataInputStream() throws IOException {
			return file.openDataInputStream();
		}

		public OutputStream openOutputStream() throws IOException {
			return file.openOutputStream();
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return file.openDataOutputStream();
		}

		public void close() throws IOException {
			file.close();
		}
	}
}
