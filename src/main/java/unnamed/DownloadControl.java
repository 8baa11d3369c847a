package unnamed;

/**
 * Interface for managing the download process.
 */
public interface DownloadControl {
    void start(String path);

    void setResume(boolean resume);

    /**
     * Stops a running transfer; the progress form calls this before release and finish.
     */
    void cancel();

    /**
     * True once the transfer is stopped.
     */
    boolean isStopped();

    boolean isDone();

    void release();

    void finish();
}
