package unnamed;

/**
 * A screen that the display command (8) of l can show.
 */
public interface DisplayTarget {
}
