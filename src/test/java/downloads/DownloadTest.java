/*
 * Tests a Download against a local HTTP server built fresh for each test. The server's contexts
 * serve one seeded 20 KB body in several ways: with a declared length, chunked, held back by a
 * latch, as a 404, or as a 404 that becomes a chunked 200 once serveFlaky is set. Each test builds
 * its Download through download(path), which writes into a new temporary file. The tests then
 * check the file, size, progress, done and cancelled states and observer calls after start, cancel
 * or retry. Starts on the event dispatch thread go through startOnEventDispatchThread, and polling
 * waits go through waitFor.
 */
package downloads;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Random(1) fills it in startServer, so every run serves the same bytes, sent by send as
     * twenty 1 KB pieces.
     */
    private final byte[] data = new byte[20 * 1024];
    /**
     * Read on each /flaky request: false answers 404 with a nine-byte body, true sends the data
     * chunked.
     */
    private final AtomicBoolean serveFlaky = new AtomicBoolean();
    /** Holds back the rest of each /slow body until counted down. */
    private volatile CountDownLatch slow = new CountDownLatch(1);
    /**
     * Runs the server's handlers; shutdownNow in stopServer interrupts any handler still blocked
     * in await, which send then swallows.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private File file;

    @Before
    public void startServer() throws IOException {
        new Random(1).nextBytes(data);
        file = folder.newFile();
        // Port 0 lets the system pick a free port, which download reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/files/data.bin", ex -> send(ex, 200, data.length, data, null));
        server.createContext("/chunked", ex -> send(ex, 200, 0, data, null));
        server.createContext("/slow", ex -> send(ex, 200, data.length, data, slow));
        server.createContext("/missing", ex -> send(ex, 404, -1, new byte[0], null));
        server.createContext("/flaky", ex -> {
            if (serveFlaky.get())
                send(ex, 200, 0, data, null);
            else
                send(ex, 404, 9, "not found".getBytes(), null);
        });
        server.start();
    }

    /**
     * Sends the body in 1 KB pieces, but after the first one a byte each 50 ms while hold is up, so
     * that a read blocked by cancel still returns; length 0 sends it chunked, -1 empty.
     */
    private static void send(HttpExchange ex, int status, long length, byte[] body, CountDownLatch hold)
            throws IOException {
        // As HttpServer defines it, length 0 makes the response chunked, -1 means no body, and any
        // other value is sent as Content-Length.
        ex.sendResponseHeaders(status, length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0, n; off < body.length; off += n) {
                // The first piece is never held, so the client always receives some bytes and can
                // report progress. While the latch is up, await returns false after 50 ms and the
                // piece shrinks to one byte, giving 1024 bytes, then 1, 1, 1, one every 50 ms.
                // Once the latch is counted down, the rest goes in pieces of at most 1024.
                boolean held = off > 0 && hold != null && !hold.await(50, TimeUnit.MILLISECONDS);
                n = held ? 1 : Math.min(1024, body.length - off);
                out.write(body, off, n);
                out.flush();
            }
        } catch (IOException | InterruptedException cancelledByClient) {
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        executor.shutdownNow();
    }

    private Download download(String path) throws Exception {
        // Every download in a test writes to the same temporary file.
        return new Download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), file);
    }

    private static void startOnEventDispatchThread(Download d) throws Exception {
        // invokeAndWait returns when start returns on the event dispatch thread; the Runnable
        // cannot throw IOException, so it is rethrown as AssertionError.
        SwingUtilities.invokeAndWait(() -> {
            try {
                d.start();
            } catch (IOException ex) {
                throw new AssertionError(ex);
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), and returns quietly on timeout so that
        // the following assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    @Test
    public void startOffTheEventDispatchThreadBlocksUntilTheFileIsDownloaded() throws Exception {
        Download d = download("/files/data.bin");
        AtomicBoolean notified = new AtomicBoolean();
        d.addObserver((o, arg) -> notified.set(true));
        // Called on the test thread, start is expected to return only after the whole body is
        // written.
        d.start();
        assertEquals(BigInteger.valueOf(data.length), d.getExpectedSize());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(d.isDone());
        assertEquals(100, d.getProgress().intValue());
        assertTrue(notified.get());
        assertFalse(d.cancel());
    }

    @Test
    public void withoutContentLengthTheBytesReadBecomeTheSize() throws Exception {
        Download d = download("/chunked");
        d.start();
        // No Content-Length was sent, so the expected size must equal the 20480 bytes read.
        assertEquals(BigInteger.valueOf(data.length), d.getExpectedSize());
        assertTrue(d.isDone());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test(timeout = 10000)
    public void startOnTheEventDispatchThreadDownloadsInAThreadOfItsOwn() throws Exception {
        Download d = download("/slow");
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Thread> notifier = new AtomicReference<>();
        d.addObserver((o, arg) -> {
            if (d.isDone()) {
                notifier.set(Thread.currentThread());
                done.countDown();
            }
        });
        startOnEventDispatchThread(d);
        // The /slow body is still held back, so the download cannot be done when start returns.
        assertFalse(d.isDone());
        slow.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), notifier.get());
        // Event dispatch threads are named AWT-EventQueue, so the completion observer must run on
        // neither that thread nor the test thread.
        assertFalse(notifier.get().getName().startsWith("AWT-EventQueue"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test(timeout = 10000)
    public void cancelStopsARunningDownload() throws Exception {
        Download d = download("/slow");
        AtomicBoolean reading = new AtomicBoolean();
        // Becomes true once an observer call sees a positive byte count, that is, after the first
        // unheld 1 KB piece.
        d.addObserver((o, arg) -> reading.set(d.getBytesRead().signum() > 0));
        startOnEventDispatchThread(d);
        waitFor(reading::get);
        assertTrue(d.cancel());
        assertTrue(d.isCancelled());
        assertFalse(d.isDone());
        // Releasing the rest of the body after cancel must not let the download finish: after 200
        // ms it is still not done and the file is shorter than 20480 bytes.
        slow.countDown();
        Thread.sleep(200);
        assertFalse(d.isDone());
        assertTrue(file.length() < data.length);

        // Started off the event dispatch thread, the copy holds no lock that cancel waits for.
        slow = new CountDownLatch(1);
        Download other = download("/slow");
        // start runs on an executor thread and blocks there, leaving the test thread free to call
        // cancel.
        executor.submit(() -> {
            other.start();
            return null;
        });
        waitFor(() -> other.getBytesRead().signum() > 0);
        assertTrue(other.cancel());
        assertFalse(other.isDone());
        // Retried at once, the cancelled copy that is still ending leaves the new one alone.
        slow.countDown();
        // retry is expected to block until the new copy finishes, so isDone and the file are
        // checked right after it.
        assertTrue(other.retry());
        assertTrue(other.isDone());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingFileCancelsTheDownload() throws Exception {
        Download d = download("/missing");
        // A 404 must make start throw and leave the download cancelled, and a second start must
        // throw IllegalStateException.
        assertThrows(IOException.class, d::start);
        assertTrue(d.isCancelled());
        assertFalse(d.isDone());
        assertThrows(IllegalStateException.class, d::start);
    }

    @Test
    public void retryStartsACancelledDownloadAgain() throws Exception {
        Download d = download("/flaky");
        assertThrows(IOException.class, d::start);
        assertTrue(d.isCancelled());
        // After the failed request the expected size is -1.
        assertEquals(BigInteger.valueOf(-1), d.getExpectedSize());
        // The server still answers 404, so retry returns false and the download stays cancelled.
        assertFalse(d.retry());
        assertTrue(d.isCancelled());
        serveFlaky.set(true);
        assertTrue(d.retry());
        assertFalse(d.isCancelled());
        assertTrue(d.isDone());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Once a download is done, retry returns false.
        assertFalse(d.retry());
    }

    @Test
    public void theNameIsTheLastDecodedPathSegment() throws Exception {
        // The name is the percent-decoded last path segment, and a trailing slash is skipped, so
        // /files/dir/ gives dir.
        assertEquals("my file.zip", download("/files/my%20file.zip").getName());
        assertEquals("dir", download("/files/dir/").getName());
    }
}
