/*
 * Checks DownloadView's progress text and rendered row component for downloads of a local file
 * holding 1.5 MB of zeros. The nested View subclass fixes the three display flags through init and
 * supplies a look-and-feel file icon. Downloads are made unstarted, finished, or cancelled by a
 * missing source, and the tests compare what the view shows for each.
 */
package downloads;

import static org.junit.Assert.*;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadViewTest {

    /**
     * 1.5 × 1024 × 1024 bytes, which the view shows as "1.5 MB".
     */
    private static final int SIZE = 1572864;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File source;

    private static final class View extends DownloadView {

        View(boolean showName, boolean showIcon, boolean showProgress) {
            init(showName, showIcon, showProgress);
        }

        @Override
        public Icon getIcon(Download element) {
            return UIManager.getIcon("FileView.fileIcon");
        }
    }

    @Before
    public void createSource() throws Exception {
        source = folder.newFile("source.bin");
        Files.write(source.toPath(), new byte[SIZE]);
    }

    private Download download(long size) throws Exception {
        // The third argument is the expected size, -1 when unknown.
        return new Download(source.toURI().toURL(), folder.newFile(), size);
    }

    private Download finished() throws Exception {
        // Started off the event dispatch thread, so the copy is done on return.
        Download d = download(-1);
        d.start();
        return d;
    }

    private static boolean holdsProgressBar(Component view) {
        // Looks only at the view's direct children.
        return Arrays.stream(((JComponent) view).getComponents()).anyMatch(c -> c instanceof JProgressBar);
    }

    @Test
    public void describesSizeStateAndRemainingTime() throws Exception {
        View view = new View(true, true, true);
        assertEquals("Unknown size", view.getProgressDescription(download(-1)));
        // The source file "absent" is never created, so start fails and the download is cancelled.
        Download cancelled = new Download(new File(folder.getRoot(), "absent").toURI().toURL(),
                folder.newFile(), 10);
        assertThrows(IOException.class, cancelled::start);
        assertEquals("Cancelled", view.getProgressDescription(cancelled));
        assertEquals("1.5 MB", view.getProgressDescription(finished()));
        // An unstarted download of known size has read 0 bytes, and its remaining time is
        // HumanTime.approximately(0), "0 seconds".
        assertEquals("0.00 MB of 1.5 - remaining time 0 seconds",
                view.getProgressDescription(download(SIZE)));
    }

    @Test
    public void rendersFinishedAndRunningDownloadsInTheirOwnViews() throws Exception {
        JList<Download> list = new JList<>();
        View view = new View(true, true, true);
        // Row 0 unselected: a finished download's row is transparent and has no progress bar.
        Component done = view.getListCellRendererComponent(list, finished(), 0, false, false);
        assertEquals("source.bin", ((JLabel) ((JComponent) done).getComponent(0)).getText());
        assertFalse(holdsProgressBar(done));
        assertFalse(done.isOpaque());
        // Selected and running, the row is a different component, opaque and in the list's
        // selection colors.
        Component running = view.getListCellRendererComponent(list, download(SIZE), 1, true, false);
        assertNotSame(done, running);
        assertEquals("source.bin", ((JLabel) ((JComponent) running).getComponent(0)).getText());
        assertTrue(holdsProgressBar(running));
        assertTrue(running.isOpaque());
        assertEquals(list.getSelectionBackground(), running.getBackground());
        assertEquals(list.getSelectionForeground(), ((JComponent) running).getComponent(0).getForeground());
        // With progress turned off, a running download gets no bar.
        Component nameOnly = new View(true, false, false).getListCellRendererComponent(list, download(SIZE), 0,
                false, false);
        assertFalse(holdsProgressBar(nameOnly));
    }
}
