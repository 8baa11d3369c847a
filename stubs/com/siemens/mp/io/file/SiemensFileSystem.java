/*
 * Starts MicroEmulator as a Siemens phone (--impl com.siemens.mp.io.file.SiemensFileSystem): the
 * "file" scheme of Connector then gives com.siemens.mp.io.file.FileConnection, and the phone has no
 * JSR-75. Root "0:/" is the emulator's folder c/, root "4:/" is folder e/
 * (phonefiles.PhoneFileSystem).
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

import phonefiles.PhoneFileSystem;

public class SiemensFileSystem extends PhoneFileSystem {
	public SiemensFileSystem() {
		super("0:/", "4:/");
	}

	protected Connection wrap(javax.microedition.io.file.FileConnection file) {
		return new File(file);
	}

	static final class File extends FileBase implements FileConnection {
		File(javax.microedition.io.file.FileConnection file) {
			super(file);
		}

		public Enumeration list() throws IOException {
			return file.list();
		}

		public void rename(String newName) throws IOException {
			file.rename(newName);
		}

		public void delete() throws IOException {
			file.delete();
		}

		public void setWritable(boolean writable) throws IOException {
			file.setWritable(writable);
		}

		public OutputStream openOutputStream(long offset) throws IOException {
			return file.openOutputStream(offset);
		}
	}
}
