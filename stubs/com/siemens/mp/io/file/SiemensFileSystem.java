/*
 * Starts MicroEmulator as a Siemens phone (--impl com.siemens.mp.io.file.SiemensFileSystem): the
 * "file" scheme of Connector then gives com.siemens.mp.io.file.FileConnection, and the phone has no
 * JSR-75. The file work is done by MicroEmulator's own file connection in its folders
 * (user.home/.microemulator/filesystem/): root "0:/" is folder c/, root "4:/" is folder e/.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class SiemensFileSystem implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		new FileSystem().registerImplementation(parameters);
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		// replacing the scheme also unregisters MicroEmulator's JSR-75 API
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String url, int mode, boolean timeouts) throws IOException {
				if (url.startsWith("file:///0:/")) url = "file:///c/" + url.substring(11);
				if (url.startsWith("file:///4:/")) url = "file:///e/" + url.substring(11);
				return new File((javax.microedition.io.file.FileConnection) files.open(url, mode, timeouts));
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	static final class File implements FileConnection {
		private final javax.microedition.io.file.FileConnection file;

		File(javax.microedition.io.file.FileConnection file) {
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

		public Enumeration list() throws IOException {
			return file.list();
		}

		public long directorySize(boolean includeSubDirs) throws IOException {
			return file.directorySize(includeSubDirs);
		}

		public long fileSize() throws IOException {
			return file.fileSize();
		}

		public void mkdir() throws IOException {
			file.mkdir();
		}

		public void rename(String newName) throws IOException {
			file.rename(newName);
		}

		public void create() throws IOException {
			file.create();
		}

		public void delete() throws IOException {
			file.delete();
		}

		public void setReadable(boolean readable) throws IOException {
			file.setReadable(readable);
		}

		public void setWritable(boolean writable) throws IOException {
			file.setWritable(writable);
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

		public OutputStream openOutputStream(long offset) throws IOException {
			return file.openOutputStream(offset);
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return file.openDataOutputStream();
		}

		public void close() throws IOException {
			file.close();
		}
	}
}
