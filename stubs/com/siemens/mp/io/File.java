/*
 * Stand-in for the Siemens phones' com.siemens.mp.io.File: only delete, done through the phone's
 * file connection (com.siemens.mp.io.file.SiemensFileSystem).
 */
package com.siemens.mp.io;

import java.io.IOException;

import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;

public class File {
	/** Deletes "0:/folder/name" (no leading slash); 1 on success. */
	public static int delete(String path) throws IOException {
		FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);
		try {
			file.delete();
			return 1;
		} finally {
			file.close();
		}
	}
}
