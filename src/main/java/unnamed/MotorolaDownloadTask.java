/*
 * Downloads an HTTP resource into a file on a worker thread, using the com.motorola.io
 * FileConnection API and without resume: no Range header is sent, output starts at the beginning
 * of the file, and progress counts only this session's bytes. start spawns the worker, and run
 * resets the flags and calls download. download opens the owner's connection, replaces or creates
 * the file after an overwrite dialog, asks about free space, then copies the body chunk by chunk.
 * Dialog answers arrive through setResume while the worker waits on DownloadScreen.dialogOpen;
 * cancel stops the copy between chunks, and release closes everything in finally.
 */
package unnamed;

import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

public final class MotorolaDownloadTask implements DownloadControl, Runnable {

    static {
        // Registers the class with MultiME.classLoaded under the same key that
        // staticClinitSuperClone uses.
        MultiME.classLoaded("cy");
    }

    private Thread worker = null;
    /**
     * Answer of the latest dialog, read after DownloadScreen.dialogOpen goes false; reset sets it
     * true and setResume overwrites it.
     */
    public boolean confirmed = false;
    private DownloadScreen owner = null;

    private String path;

    /**
     * Set by cancel or a declined dialog; it ends the copy loop and makes download swallow a
     * caught exception.
     */
    private boolean stopped;
    /**
     * Set in download's finally block after release, whatever the outcome.
     */
    private boolean finished;

    private HttpConnection connection = null;

    private InputStream input = null;

    private FileConnection file = null;

    private OutputStream output = null;

    public MotorolaDownloadTask(final DownloadScreen owner) {
        this.owner = owner;
    }

    public final void start(final String name) {
        // Sets the shared loading flag that release clears at the end of download.
        DownloadScreen.loading = true;
        this.path = name;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * A SecurityException gets its own alert; other exceptions show download's message, which
     * carries the step counter.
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
     * Clears stop and finish and sets confirmed, so an answer from an earlier run cannot cancel
     * this one.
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
        // Forgets the thread without stopping it; calling this before start throws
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
     * errcode counts steps reached; a failure in openOutputStream, for example, reports errcode=7,
     * since this version has no seek or range steps.
     */
    public final void download() throws Exception {
        int errcode = 0; // counts completed steps, reported on failure
        long bytes = 0;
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
                            // The cause text is appended twice to the message.
                            throw new Exception(Strings.getString(279) + e.toString() + e.toString());
                        }
                    }
                    errcode++;

                    // Keeps 1024 bytes in reserve.
                    long freeSize = this.file.availableSize() - 1024;
                    errcode++;

                    // 8.) OUTPUT STREAM (always written from the start)
                    output = this.file.openOutputStream();
                    errcode++;

                    // 9.) LENGTH
                    long contentLength = connection.getLength();
                    errcode++;

                    // 10.) ASK FOR LOW MEMORY
                    DownloadScreen.dialogOpen = true;
                    // Passes the owner's rangeSupported as it stands, since this task never sets
                    // it; declining cancels without throwing.
                    owner.showConfirmAlert(freeSize, contentLength, owner.rangeSupported);
                    // ожидаем подтверждения
                    while (DownloadScreen.dialogOpen) {
                        Thread.yield();
                    }

                    if (!this.confirmed) {
                        cancel();
                    } else {
                        errcode++;

                        // 12.) DOWNLOAD
                        long time = System.currentTimeMillis();
                        errcode++;

                        if (!AppScreens.cached || DownloadScreen.progressActive) {
                            // Total is the response length alone, which can be -1 when the server
                            // gives none.
                            owner.updateProgress(false, true, 0, contentLength, 0, 0);
                        }
                        errcode++;
                        input = connection.openInputStream();
                        errcode++;
                        owner.responseCode = connection.getResponseCode();
                        // 200 and 206 are both accepted because no offset is used and no Range
                        // header is sent.
                        if (owner.responseCode == HttpConnection.HTTP_OK || owner.responseCode == HttpConnection.HTTP_PARTIAL) {
                            byte[] buffer;

                            errcode++;

                            try {
                                // Tries a 3072-byte buffer and falls back to 1024 bytes after a
                                // collection if memory is short.
                                buffer = new byte[3072];
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                buffer = new byte[1024];
                            }
                            errcode++;

                            int bufferLen;

                            // Each chunk is written and flushed before progress is updated; bytes
                            // starts at 0 and offset is always passed as 0.
                            while (((bufferLen = input.read(buffer, 0, buffer.length)) != -1)) {
                                bytes += bufferLen;
                                DownloadScreen.reportBytes += bufferLen;

                                output.write(buffer, 0, bufferLen);
                                output.flush();

                                if (!AppScreens.cached || DownloadScreen.progressActive) {
                                    owner.updateProgress(false, false, time, contentLength, bytes, 0);
                                }
                                Thread.yield();

                                // Cancel is seen only between chunks, not during a blocked read.
                                if (this.stopped) {
                                    break;
                                }
                            }
                            errcode++;

                            // Adds a fixed 300 to the shared counter after each finished copy.
                            DownloadScreen.reportBytes += 300;
                        } else {
                            throw new Exception("HTTP " + owner.responseCode + ": " + connection.getResponseMessage());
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
            // Rethrown with the step counter unless stopped, in which case the error is dropped.
            if (!this.stopped) {
                throw new Exception(e.toString() + " errcode=" + errcode);
            } else {
                this.stopped = true;
            }
        } finally {
            // release runs first so isDone turns true only once every handle is closed.
            release();
            this.finished = true;
        }
    }

    /**
     * Closes output, file, input and connection in that order, each guarded on its own so one
     * failure does not block the others; nulled fields make a repeat call do nothing.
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
        MultiME.classLoaded("cy");
    }

    public static void staticSuperCleaningRoutine() {}
}
