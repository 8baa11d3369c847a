/*
 * Starts MicroEmulator as a Motorola phone (--impl com.motorola.io.MotorolaFileSystem): the "file"
 * scheme of Connector then gives com.motorola.io.FileConnection, and the phone has no JSR-75. The
 * file work is done by MicroEmulator's own file connection in its folders
 * (user.home/.microemulator/filesystem/): root "a/" is folder c/, root "b/" is folder e/.
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class MotorolaFileSystem implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		new FileSystem().registerImplementation(parameters);
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		// replacing the scheme also unregisters MicroEmulator's JSR-75 API
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String url, int mode, boolean timeouts) throws IOException {
				if (url.startsWith("file:///a/")) url = "file:///c/" + url.substring(10);
				if (url.startsWith("file:///b/")) url = "file:///e/" + url.substring(10);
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

		public String[] list() {
			Vector names = new Vector();
			try {
				for (Enumeration e = file.list(); e.hasMoreElements();) names.addElement(e.nextElement());
			} catch (IOException e) {
				return null;
			}
			String[] result = new String[names.size()];
			names.copyInto(result);
			return result;
		}

		public void delete() {
			try {
				file.delete();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		public boolean rename(String fullUrl) {
			String name = fullUrl.endsWith("/") ? fullUrl.substring(0, fullUrl.length() - 1) : fullUrl;
			try {
				file.rename(name.substring(name.lastIndexOf('/') + 1));
				return true;
			} catch (IOException e) {
				return false;
			}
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

		public void setWriteable(boolean writable) throws IOException {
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

		public DataOutputStream openDataOutputStream() throws IOException {
			return file.openDataOutputStream();
		}

		public void close() throws IOException {
			file.close();
		}
	}
}
