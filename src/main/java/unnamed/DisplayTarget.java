package unnamed;

/**
 * A screen that the display command (8) of SerialCommand can show.
 */
public interface DisplayTarget {
}
