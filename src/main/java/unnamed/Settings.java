package unnamed;

import multime.MultiME;

/**
 * The mail client's settings: the application properties "MailMan-<key>" (JAD or manifest);
 * a missing or unreadable value gives the default.
 */
final class Settings {

	static String getString(String key, String def) {
		String v = MailMan.midlet == null ? null : MailMan.midlet.getAppProperty("MailMan-" + key);
		return v == null ? def : v.trim();
	}

	static int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key, "" + def));
		} catch (Exception e) {
			return def;
		}
	}

	static {
		MultiME.classLoaded("Settings");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("Settings");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
