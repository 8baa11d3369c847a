/*
 * Starts MicroEmulator as a Motorola phone (--impl com.motorola.io.MotorolaFileSystem): the "file"
 * scheme of Connector then gives com.motorola.io.FileConnection, and the phone has no JSR-75. Root
 * "a/" is the emulator's folder c/, root "b/" is folder e/ (phonefiles.PhoneFileSystem).
 */
package com.motorola.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

import phonefiles.PhoneFileSystem;

public class MotorolaFileSystem extends PhoneFileSystem {
	public MotorolaFileSystem() {
		super("a/", "b/");
	}

	protected Connection wrap(javax.microedition.io.file.FileConnection file) {
		return new File(file);
	}

	static final class File extends FileBase implements FileConnection {
		File(javax.microedition.io.file.FileConnection file) {
			super(file);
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

		public void setWriteable(boolean writable) throws IOException {
			file.setWritable(writable);
		}
	}
}
