package unnamed;

/**
 * Interface for managing the download process.
 */
public interface DownloadControl {
    void adjustPath(String path);

    void setResume(boolean resume);

    /**
     * Stops a running transfer; the progress form calls this before release and finish.
     */
    void cancel();

    /**
     * True while a transfer runs.
     */
    boolean isBusy();

    boolean isDone();

    void release();

    void finish();
}
