package unnamed;

/** Told by a worker screen that it is done, so the opener can show its own screen again. */
interface Finisher {
	void finish();
}
