/*
 * A piece of an entry's content; only the return type of getChunk, which no caller reads.
 */
package unnamed;

import multime.MultiME;

class Chunk {

	static {
		MultiME.classLoaded("Chunk");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("Chunk");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
