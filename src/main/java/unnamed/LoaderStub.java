/*
 * Has no state; its static initializer and staticClinitSuperClone make the same class-loaded call.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
	static {
		MultiME.classLoaded("ct");
	}
	public static void staticClinitSuperClone() {
	    MultiME.classLoaded("ct");
	}
	public static void staticSuperCleaningRoutine(){
	}

}
