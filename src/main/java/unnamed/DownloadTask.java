/*
 * Downloads an HTTP resource into a local file on a worker thread, using the javax.microedition
 * FileConnection API, and can resume a partial file. start stores the path and spawns the worker,
 * whose run resets the flags and calls download, turning any thrown exception into an alert.
 * download works through numbered steps: open the owner's connection, open or create the file,
 * send a Range request, then copy the body chunk by chunk while reporting progress to the owner
 * DownloadScreen. At each dialog the worker waits until DownloadScreen.dialogOpen is cleared and
 * then reads confirmed, which setResume sets from outside. cancel stops the copy between chunks,
 * and release closes every handle in download's finally block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import multime.MultiME;

public final class DownloadTask implements DownloadControl, Runnable {

    /**
     * Thread created by start; finish lowers its priority and drops the reference, so finish
     * before any start throws NullPointerException.
     */
    private Thread worker = null;
    /**
     * Answer of the latest confirmation dialog, read once DownloadScreen.dialogOpen goes false;
     * reset sets it true before each run.
     */
    private boolean confirmed = false;

    static {
        // Registers the class with MultiME.classLoaded under the same key that
        // staticClinitSuperClone uses.
        MultiME.classLoaded("cx");
    }

    private final DownloadScreen owner;

    private String path;

    /**
     * Set by cancel or by a declined dialog; the copy loop checks it after every chunk, and
     * download also uses it to decide whether a caught exception is rethrown or swallowed.
     */
    private boolean stopped;
    /**
     * Set in download's finally block after release, so isDone turns true at the end of every run,
     * whether it failed or not.
     */
    private boolean finished;

    private HttpConnection connection;

    private InputStream input;

    private FileConnection file;
    private OutputStream output;

    public DownloadTask(final DownloadScreen owner) {
        this.owner = owner;
    }

    public final void start(final String name) {
        // Sets the shared loading flag before the thread starts; release clears it when download
        // ends.
        DownloadScreen.loading = true;
        this.path = name;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * SecurityException is caught first so a refused permission gets its own message; any other
     * failure shows the text built by download, which ends with the step counter.
     */
    public final void run() {
        try {
            reset();
            this.download();
        } catch (SecurityException e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(283));
        } catch (Exception e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(284) + e.getMessage());
        }
    }

    /**
     * Clears the stop and finish flags and sets confirmed, so a dialog answer from an earlier run
     * cannot cancel this one.
     */
    public final void reset() {
        this.stopped = false;
        this.finished = false;
        this.confirmed = true;
    }

    /**
     * Takes the user's answer while download waits on DownloadScreen.dialogOpen; false makes
     * download cancel the run.
     */
    public final void setResume(final boolean b) {
        this.confirmed = b;
    }

    public final void cancel() {
        this.stopped = true;
    }

    public final void finish() {
        // Only lowers priority and forgets the thread; the worker is not stopped and runs on until
        // download returns.
        this.worker.setPriority(1);
        this.worker = null;
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public final boolean isDone() {
        return this.finished;
    }

    /**
     * Each errcode++ marks one more step reached, so the failure text shows how far the run got;
     * for example, a failure in openOutputStream reports errcode=9.
     */
    public final void download() throws Exception {
        int errcode = 0; // counts completed steps, reported on failure
        long totalsize = 0, bytes = 0, offset = 0;
        boolean fileExists = false;
        // 1.) REPORT
        if (!AppScreens.cached || DownloadScreen.progressActive) {
            // Progress is reported only when the screen is not cached or when the progress view is
            // active; this first call passes the start flag with all counters at zero.
            owner.updateProgress(true, false, 0, 0, 0, 0);
        }
        errcode++;

        try {
            // 2.) OPEN URL
            if ((connection = owner.openConnection()) != null) {
                errcode++;

                // 3.) OPEN FILE
                if ((this.file = (FileConnection) Connector
                        .open("file:///" + this.path, Connector.READ_WRITE)) != null) {
                    errcode++;

                    // 4.) EXIST ?
                    fileExists = this.file.exists();
                    errcode++;

                    // 5.) EXISTING FILENAME
                    if (!AppScreens.loading && fileExists) {
                        DownloadScreen.dialogOpen = true;

                        // Passes -1 for both sizes and no range flag, unlike the later space
                        // dialog, which passes real sizes.
                        owner.showConfirmAlert(-1, -1, false);

                        // ожидаем подтверждения
                        while (DownloadScreen.dialogOpen) {
                            Thread.yield();
                        }

                        if (!this.confirmed) {
                            cancel();
                            // This return still runs the finally block, so the handles are
                            // released and finished is set.
                            return;
                        } else { // REPLACE FILE
                            try {
                                this.file.delete();
                                fileExists = false;
                            } catch (Exception e) {
                                throw new Exception(Strings.getString(278) + e.toString());
                            }
                        }
                    }
                    errcode++;

                    // create file
                    if (!fileExists) {
                        try {
                            this.file.create();
                        } catch (Exception e) {
                            throw new Exception(Strings.getString(279) + e.toString());
                        }
                    }
                    errcode++;

                    // Keeps 1024 bytes in reserve.
                    long freeSize = this.file.availableSize() - 1024;
                    errcode++;

                    // 6.) SEEK
                    if (AppScreens.loading) {
                        // On resume the length on disk becomes the start offset: a 4096-byte
                        // partial file gives offset 4096 and the header bytes=4096-.
                        offset = this.file.fileSize();
                    }
                    errcode++;

                    // 7.) RANGE SEEK SUPPORT
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    owner.acceptRanges = connection.getHeaderField("Accept-Ranges");
                    // Any Accept-Ranges value other than none, in any case, counts as range
                    // support; a missing header does not, and a resume then fails here with an
                    // IOException.
                    if (owner.acceptRanges != null && !owner.acceptRanges.toUpperCase().equals("NONE")) {
                        owner.rangeSupported = true;
                    } else {
                        owner.rangeSupported = false;
                        if (AppScreens.loading && !owner.rangeSupported)
                            throw new IOException("Сервер не поддерживает докачивания");
                    }

                    errcode++;

                    // 8.) OUTPUT STREAM
                    output = this.file.openOutputStream(offset);
                    errcode++;

                    // 9.) LENGTH
                    long contentLength = connection.getLength();
                    errcode++;

                    // 10.) ASK FOR LOW MEMORY
                    DownloadScreen.dialogOpen = true;
                    // Shows free space against the body length; declining only cancels and does
                    // not throw, so the run ends through the normal checks below.
                    owner.showConfirmAlert(freeSize, contentLength, owner.rangeSupported);
                    // ожидаем подтверждения
                    while (DownloadScreen.dialogOpen) {
                        Thread.yield();
                    }

                    if (!this.confirmed) {
                        cancel();
                    } else {
                        errcode++;

                        // 11.) EXPECTED SIZE
                        totalsize = (AppScreens.loading) ? (contentLength + offset) : contentLength;
                        errcode++;

                        // IF NEW OR NOT ALL THE FILE DOWNLOADED
                        if ((offset == 0) || ((totalsize >= 0) && (offset < totalsize))) {
                            // 12.) DOWNLOAD
                            long time = System.currentTimeMillis();
                            // Counting starts from offset, so progress covers the whole file and
                            // not only this session.
                            bytes += offset;
                            errcode++;

                            if (!AppScreens.cached || DownloadScreen.progressActive) {
                                owner.updateProgress(false, true, 0, totalsize, bytes, 0);
                            }
                            errcode++;
                            input = connection.openInputStream();
                            errcode++;
                            owner.responseCode = connection.getResponseCode();
                            // Only 206, or 200 when nothing is on disk yet, is accepted; any
                            // other status throws with the server's message, so a resume answered
                            // with the whole body is not appended to the partial file.
                            if ((owner.responseCode == HttpConnection.HTTP_OK && offset == 0) || owner.responseCode == HttpConnection.HTTP_PARTIAL) {
                                byte[] buffer;

                                errcode++;

                                // Tries a 3072-byte buffer and, if memory runs out, collects
                                // garbage and retries with 1024 bytes.
                                try {
                                    buffer = new byte[3072];
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                    buffer = new byte[1024];
                                }

                                errcode++;

                                int bufferLen;

                                // Each chunk is written and flushed before progress is reported,
                                // so after a cancel every byte read is on disk for a later resume.
                                while (((bufferLen = input.read(buffer, 0, buffer.length)) != -1)) {
                                    bytes += bufferLen;
                                    // Static counter on DownloadScreen that all tasks add to; it
                                    // is not reset here.
                                    DownloadScreen.reportBytes += bufferLen;

                                    output.write(buffer, 0, bufferLen);
                                    output.flush();

                                    if (!AppScreens.cached || DownloadScreen.progressActive) {
                                        owner.updateProgress(false, false, time, totalsize, bytes, offset);
                                    }
                                    Thread.yield();

                                    // Cancel takes effect only between chunks; a read that blocks
                                    // is not interrupted.
                                    if (this.stopped) {
                                        break;
                                    }
                                }

                                errcode++;

                                // Adds a fixed 300 to the shared counter once per finished copy.
                                DownloadScreen.reportBytes += 300;
                            } else {
                                throw new Exception("HTTP " + owner.responseCode + ": " + connection.getResponseMessage());
                            }
                        }
                    }
                } else {
                    throw new Exception(Strings.getString(277));
                }
            } else if (!this.stopped) {
                throw new IOException(Strings.getString(276));
            }

            // 13.) NOT ENABLED ?
            if (!this.stopped && !AppScreens.enabled) {
                AppScreens.showAlert(Strings.getString(264), Strings.getString(281));
            }

            // 15.) BACK ACTION
            if (!AppScreens.cached && !this.stopped && AppScreens.enabled) {
                owner.commandAction(owner.returnCommand, owner.mainForm);
            }
        } catch (Exception e) {
            // Failures while not stopped are rethrown with the step counter for run to show; after
            // cancel they are swallowed.
            if (!this.stopped) {
                throw new Exception(e.toString() + " errcode=" + errcode);
            } else {
                this.stopped = true;
            }
        } finally {
            // release runs before finished is set, so isDone reports true only once every handle
            // is closed.
            release();
            this.finished = true;
        }
    }

    /**
     * Closes output, file, input and connection in that order, each in its own try so that one
     * failure still lets the rest close and shows an alert; fields are nulled, so a second call
     * does nothing.
     */
    public final void release() {
        // 0.) my OutputStream
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception e) {
            AppScreens
                    .showAlert(Strings.getString(244), Strings.getString(282) + e.toString());
        }

        // 1.) my File
        try {
            if (file != null) {
                file.close();
                file = null;
            }
        } catch (Exception e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(285) + e.toString()
                    + Strings.getString(286));
        }

        // 2.) my InputStream
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(287) + e.toString());
        }

        // 3.) my Http
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(288) + e.toString());
        }

        // Clears the flag set by start and requests a collection to reclaim the buffer.
        DownloadScreen.loading = false;
        System.gc();
    }

    public static void staticClinitSuperClone() {
        // Repeats the static block's registration with the same key.
        MultiME.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {}
}
