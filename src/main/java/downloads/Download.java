package downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Represents a download, reports progress and allows to cancel and retry.
 */
public final class Download extends Observable {

    /**
     * The size of this download, -1 when unknown. Once the download completes
     * it is replaced by the number of bytes actually read.
     */
    private BigInteger size;
    private File localFile;
    /**
     * The downloaded stream, only not null when started.
     */
    private volatile StatisticsInputStream stream;
    private final URL url;
    private boolean cancelled = false;
    private boolean started = false;
    private final String mimeType;

    public Download(URL downloadURL, File localFile, long expectedSizeInBytes,
            String mimeType) throws DownloadException {
        this.size = BigInteger.valueOf(expectedSizeInBytes);
        this.localFile = localFile;
        this.url = downloadURL;
        this.mimeType = mimeType;
    }

    public Download(URL downloadURL, File localFile, long expectedSizeInBytes)
            throws DownloadException {
        this(downloadURL, localFile, expectedSizeInBytes, null);
    }

    public Download(URL downloadURL, File localFile) throws DownloadException {
        this(downloadURL, localFile, -1, null);
    }

    public File getDownloadedFile() {
        return localFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public synchronized BigInteger getExpectedSize() {
        return size;
    }

    public URL getURL() {
        return url;
    }

    /**
     * Try to cancel the download. The part already downloaded stays in the
     * local file, but the rest will not be downloaded.
     *
     * @return false if the download was already done, otherwise whether it is
     * still not done after cancelling
     */
    public synchronized boolean cancel() {
        // Closing the stream is what ends the copy loop in writeInto; the cancelled flag lets the
        // download thread tell a cancel apart from a normal end.
        if (!isDone()) {
            if (started) {
                cancelled = true;
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            setChanged();
            notifyObservers();
            // A download that completes between the two isDone checks reports false here.
            return !isDone();
        }
        setChanged();
        notifyObservers();
        return false;
    }

    /**
     * Try to retry a previously cancelled download.
     *
     * @return false if the download was not cancelled or could not be started
     */
    public boolean retry() {
        // Not synchronized as a whole: start off the event dispatch thread runs the copy, during
        // which cancel and the getters must not be blocked.
        synchronized (this) {
            if (!cancelled)
                return false;
            // Must be cleared first, or start throws IllegalStateException.
            started = false;
            cancelled = false;
        }
        try {
            this.start();
        } catch (IOException ex) {
            setChanged();
            notifyObservers();
            Logger.getLogger(Download.class.getName()).log(Level.SEVERE,
                    "Couldn't start download", ex);
            return false;
        }
        setChanged();
        notifyObservers();
        return true;
    }

    public synchronized boolean isDone() {
        // With an unknown size of -1 this stays false until the finished download replaces the
        // size with the bytes read.
        return getBytesRead().longValue() == size.longValue();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns bytesRead * 100 / expectedSize.
     *
     * @return the current download position, without any measure units.
     */
    public synchronized BigInteger getProgress() {
        BigInteger hundred = BigInteger.valueOf(100);
        // Integer division truncates: 511 bytes of 2048 gives 24, not 25.
        return this.getBytesRead().multiply(hundred).divide(this.getExpectedSize());
    }

    public String getName() {
        String realpath;
        try {
            // Percent escapes are decoded, so "/files/my%20file.zip" yields "my file.zip"; a plus
            // sign stays one, as it means no space in a path.
            realpath = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError("UTF-8 is always a supported encoding.");
        }
        int index = realpath.lastIndexOf('/');
        if (index != -1 && index == realpath.length() - 1) {
            // we have a trailing slash: instead of displaying nothing
            // we display the last path segment
            int index2 = realpath.lastIndexOf('/', realpath.length() - 2);
            // For "/files/dir/" this yields "dir".
            return realpath.substring(index2 + 1, index);
        } else
            return realpath.substring(index + 1);
    }

    public synchronized BigInteger getBytesRead() {
        // Zero until start has opened the stream.
        return stream == null ? BigInteger.ZERO : stream.getBytesRead();
    }

    public synchronized BigDecimal getBytesPerSecond() {
        return stream == null ? BigDecimal.ZERO : stream.getBytesPerSecond();
    }

    public synchronized BigDecimal getTimeRemaining() {
        return stream == null ? BigDecimal.ZERO : stream.getTimeRemaining();
    }

    /**
     * Observers will be notified every 100 milliseconds onward start(), unless
     * the download completes or is cancelled before.
     */
    private static Timer observersTimedNotify = new Timer(true);

    /**
     * Starts downloading the URL into the local file. If the size is unknown
     * (-1) it is taken from the connection's content length. When called on
     * the event dispatch thread the download runs in a new thread, otherwise
     * this call blocks until the download is finished.
     *
     * @throws IOException when the connection can't be opened.
     */
    public void start() throws IOException {
        // Only the opening is synchronized; the copy runs outside the monitor so that cancel and
        // the getters answer while it runs.
        final StatisticsInputStream opened;
        synchronized (this) {
            // A second start on the same download is rejected; retry clears the flag before calling
            // start again.
            if (started)
                throw new IllegalStateException("Can't start a download twice, try retry");
            started = true;
            URLConnection conn = url.openConnection();
            BigInteger givenSize = size;
            // -1 means the caller gave no size; getContentLength also returns -1 when the server sends
            // no length or it exceeds Integer.MAX_VALUE, so the size can stay unknown.
            if (size.longValue() == -1) {
                size = BigInteger.valueOf(conn.getContentLength());
            }
            try {
                opened = stream = new ObservableStatisticsInputStream(conn.getInputStream(), getExpectedSize().longValue());
            } catch (IOException ex) {
                // URL with unknown host or unsupported http request. The size stays as given: the
                // length of an error response is not the download's, and a retry reads it again.
                size = givenSize;
                cancel();
                // The finally block below still notifies observers before this is thrown.
                throw ex;
            } finally {
                this.setChanged();
                this.notifyObservers();
            }
        }
        Runnable task = new Runnable() {

            public void run() {
                try {
                    writeInto(opened, true, new FileOutputStream(localFile), 1024, true);
                    // A cancelled download keeps its expected size, so isDone stays false; a
                    // finished one takes the real byte count, so isDone turns true even when the
                    // size was unknown. A copy that a retry has replaced, or is replacing, leaves
                    // the new one alone; the monitor keeps a retry out between check and write.
                    synchronized (Download.this) {
                        if (started && !cancelled && stream == opened)
                            size = opened.getBytesRead();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(Download.class.getName()).log(Level.SEVERE, "Couldn't start download", ex);
                    synchronized (Download.this) {
                        if (stream == opened)
                            cancel();
                    }
                    return;
                } finally {
                    Download.this.setChanged();
                    Download.this.notifyObservers();
                }
            }
        };
        // if we are in the EDT, start a new thread. Otherwise
        // get blocked until task is finished
        if (SwingUtilities.isEventDispatchThread())
            new Thread(task).start();
        else
            task.run();
        // Each run schedules the next one 100 ms later until the download is done or cancelled.
        // When start ran off the event dispatch thread the copy has already finished here, so the
        // first run notifies once and stops.
        class RecursiveNotify extends TimerTask {

            @Override
            public void run() {
                // Observable only notifies after setChanged, which updateMeasure calls on each
                // read, so ticks with no new bytes reach no observer.
                Download.this.notifyObservers();
                if (!Download.this.isDone() && !Download.this.isCancelled())
                    observersTimedNotify.schedule(new RecursiveNotify(), 100);
            }
        }
        observersTimedNotify.schedule(new RecursiveNotify(), 100);
    }

    /**
     * Copies the input into the output, closing them as requested.
     */
    private static void writeInto(InputStream input, boolean closeInput,
            OutputStream output, int bufferSize, boolean closeOutput)
            throws IOException {
        // Both streams are closed in finally, so they are released even when a read or write
        // throws; input is closed before output.
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        try {
            while (-1 != (n = input.read(buffer)))
                output.write(buffer, 0, n);
        } finally {
            if (closeInput && input != null)
                input.close();
            if (closeOutput && output != null)
                output.close();
        }
    }

    /**
     * Every read marks the download changed without notifying; the timer in start delivers the
     * notifications at most every 100 ms.
     */
    private final class ObservableStatisticsInputStream extends StatisticsInputStream {

        public ObservableStatisticsInputStream(InputStream delegate,
                long expectedSize) {
            super(delegate, expectedSize);
        }

        @Override
        protected void updateMeasure(int bytesRead) {
            super.updateMeasure(bytesRead);
            Download.this.setChanged();
        }
    }
}
