/*
 * Stand-in for the Siemens phones' com.siemens.mp.io.file.FileSystemRegistry: the roots "0:/"
 * (phone memory) and "4:/" (card), kept in the emulator's folders c/ and e/ (SiemensFileSystem).
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
	public static Enumeration listRoots() {
		Vector roots = new Vector();
		roots.addElement("0:/");
		roots.addElement("4:/");
		return roots.elements();
	}
}
