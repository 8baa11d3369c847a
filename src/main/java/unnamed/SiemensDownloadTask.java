/*
 * Downloads an HTTP resource into a local file on a worker thread, using the
 * com.siemens.mp.io.file FileConnection API, and can resume a partial file from its current
 * length. start stores the path and spawns the worker; run resets the flags, calls download and
 * shows any exception as an alert. download opens the owner's connection and the file, asks before
 * replacing an existing file, sends a Range request, asks about free space and then copies the
 * body chunk by chunk with progress reports. The worker waits on DownloadScreen.dialogOpen for
 * each answer delivered through setResume; cancel stops the copy between chunks, and release
 * closes every handle in finally.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

public final class SiemensDownloadTask implements DownloadControl, Runnable {

    static {
        // Registers the class with MultiME.classLoaded under the same key that
        // staticClinitSuperClone uses.
        MultiME.classLoaded("cz");
    }

    private Thread worker = null;
    /**
     * Answer of the latest dialog, read once DownloadScreen.dialogOpen goes false; reset sets it
     * true before each run.
     */
    private boolean confirmed = false;

    private final DownloadScreen owner;

    private String path;

    /**
     * Set by cancel or a declined dialog; the copy loop checks it after each chunk, and download
     * swallows exceptions while it is set.
     */
    private boolean stopped;
    /**
     * Set in the finally block of download after release, for failed and successful runs alike.
     */
    private boolean finished;

    private HttpConnection connection;

    private InputStream input;

    private FileConnection file;
    private OutputStream output;

    public SiemensDownloadTask(final DownloadScreen owner) {
        this.owner = owner;
    }

    public final void start(final String name) {
        // Sets the shared loading flag; release clears it at the end of download.
        DownloadScreen.loading = true;
        this.path = name;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * A SecurityException gets a fixed alert; any other exception shows download's message with
     * its step counter.
     */
    public final void run() {
        try {
            reset();
            download();
        } catch (SecurityException e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(283));
        } catch (Exception e) {
            AppScreens.showAlert(Strings.getString(244), Strings.getString(284) + e.getMessage());
        }
    }

    /**
     * Clears stop and finish and sets confirmed, so an answer left from an earlier run cannot
     * cancel this one.
     */
    public final void reset() {
        this.stopped = false;
        this.finished = false;
        this.confirmed = true;
    }

    public final void setResume(final boolean b) {
        this.confirmed = b;
    }

    public final void cancel() {
        this.stopped = true;
    }

    public final void finish() {
        // Only lowers priority and drops the reference; calling this before start throws
        // NullPointerException.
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
     * errcode counts steps reached; for example, a failure in openOutputStream reports errcode=9.
     */
    public final void download() throws Exception {
        int errcode = 0; // counts completed steps, reported on failure
        long totalsize = 0, bytes = 0, offset = 0;
        boolean fileExists = false;
        // 1.) REPORT
        if (!AppScreens.cached || DownloadScreen.progressActive) {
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

                        // -1 sizes and no range flag, unlike the later space dialog.
                        owner.showConfirmAlert(-1, -1, false);

                        // ожидаем подтверждения
                        while (DownloadScreen.dialogOpen) {
                            Thread.yield();
                        }

                        if (!this.confirmed) {
                            cancel();
                            // The finally block still runs on this return, so handles are released
                            // and finished is set.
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
                        // On resume the length on disk is the offset: a 4096-byte partial file
                        // gives the header bytes=4096-.
                        offset = this.file.fileSize();
                    }
                    errcode++;

                    // 7.) RANGE SEEK SUPPORT
                    try {
                        // Set before getHeaderField, since reading a header sends the request.
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                        owner.acceptRanges = connection.getHeaderField("Accept-Ranges");
                    } catch (Exception e) {
                        // ignored: the previous range state is kept
                    }
                    // A missing value or none, in any case, means no range support; a resume then
                    // stops here with an IOException before the output stream opens.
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
                    // Free space against body length; declining cancels without throwing.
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
                        if ((offset == 0)
                                || ((totalsize >= 0) && (offset < totalsize))) {
                            // 12.) DOWNLOAD
                            long time = System.currentTimeMillis();
                            // Counting from offset makes progress cover the whole file.
                            bytes += offset;
                            errcode++;

                            if (!AppScreens.cached || DownloadScreen.progressActive) {
                                owner.updateProgress(false, true, 0, totalsize, bytes, 0);
                            }
                            errcode++;
                            input = connection.openInputStream();
                            errcode++;
                            owner.responseCode = connection.getResponseCode();
                            // A 200 to a resume carries the whole body, which must not be appended.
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

                                // Every chunk is written and flushed before progress is updated,
                                // so after a cancel the file holds all bytes read and can be
                                // resumed later.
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

                                    // Cancel is seen only between chunks; a blocked read is not
                                    // interrupted.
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
            // Rethrown with the step counter for run to show unless stopped; after cancel the
            // error is dropped.
            if (!this.stopped) {
                throw new Exception(e.toString() + " errcode=" + errcode);
            } else {
                this.stopped = true;
            }
        } finally {
            // release comes before finished so isDone is true only once every handle is closed.
            release();
            this.finished = true;
        }
    }

    /**
     * Closes output, file, input and connection in that order, each in its own try so one failure
     * alerts but does not block the others; nulled fields make a repeat call do nothing.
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

        // Clears the flag set by start and requests a collection to free the buffer.
        DownloadScreen.loading = false;
        System.gc();
    }

    public static void staticClinitSuperClone() {
        // Repeats the static block's registration with the same key.
        MultiME.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {}
}
