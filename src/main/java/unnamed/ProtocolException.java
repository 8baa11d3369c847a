package unnamed;

import multime.MultiME;

/**
 * A failed protocol step: the code tells what failed (100 to 118 login, 135 parse) and the
 * detail gives the server's code or the failing check.
 */
public class ProtocolException extends Exception {

    public int code;
    public int detail;
    /** Every error ends the login. */
    public boolean fatal = true;

    static {
        MultiME.classLoaded("e");
    }

    public ProtocolException(int code, int detail) {
        super("Error " + code + " (" + detail + ")");
        this.code = code;
        this.detail = detail;
    }

    /** Tells the user: the log gets the line, and the start shows the failed login. */
    public static void report(ProtocolException ex) {
        Logger.print(ex.getMessage());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("e");
    }

    public static void staticSuperCleaningRoutine() {}

}
