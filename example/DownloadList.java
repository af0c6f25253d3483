/*
 * Builds a Swing window listing one download per command-line URL, all saved into the folder named
 * by the first argument. Each download tells its observers about changes, and each observer posts
 * a repaint of the list to the event dispatch thread, so progress made on other threads shows up.
 * A double click on a row cancels that download if it is running, or retries it if it was
 * cancelled. The frame is built and every download started inside one invokeLater task, after the
 * list, model and mouse listener are ready.
 */
import downloads.Download;
import downloads.DownloadView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Downloads each URL into FOLDER and shows the downloads in a list; a double
 * click cancels a running download and retries a cancelled one.
 *
 * Run as: java -cp target/classes example/DownloadList.java FOLDER URL...
 */
public class DownloadList {

    @SuppressWarnings({"unchecked", "deprecation"})
    public static void main(String[] args) throws Exception {
        // With no arguments at all this throws ArrayIndexOutOfBoundsException before any window
        // appears.
        File folder = new File(args[0]);
        DefaultListModel<Download> model = new DefaultListModel<>();
        JList<Download> list = new JList<>(model);
        list.setCellRenderer(new DownloadView() {
            {
                // The instance initializer runs init with all three flags on, as the view test's
                // subclass does, where true flags keep the name, icon and progress bar.
                init(true, true, true);
            }

            @Override
            public Icon getIcon(Download element) {
                return UIManager.getIcon("FileView.fileIcon");
            }
        });
        // Starts at 1 because args[0] is the folder.
        for (int i = 1; i < args.length; i++) {
            URL url = new URL(args[i]);
            // URI.getPath decodes percent escapes, so "/files/my%20file.zip" becomes "/files/my
            // file.zip".
            String path = url.toURI().getPath();
            // lastIndexOf('/') is 6 for "/files/my file.zip", so the local file is named "my
            // file.zip" inside the folder.
            Download download = new Download(url, new File(folder, path.substring(path.lastIndexOf('/') + 1)));
            download.addObserver((o, arg) -> SwingUtilities.invokeLater(list::repaint));
            model.addElement(download);
        }
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Gives -1 for an empty list, which the check below ignores.
                int index = list.locationToIndex(e.getPoint());
                if (e.getClickCount() != 2 || index < 0)
                    return;
                Download download = model.get(index);
                // A finished download that was not cancelled is left alone.
                if (download.isCancelled())
                    download.retry();
                else if (!download.isDone())
                    download.cancel();
            }
        });
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Downloads");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(list));
            frame.setSize(400, 300);
            frame.setVisible(true);
            // Started on the event dispatch thread, each download runs in a thread of its own.
            for (int i = 0; i < model.size(); i++) {
                try {
                    model.get(i).start();
                } catch (IOException ex) {
                    // A start that fails is only printed, and the loop goes on to start the rest.
                    ex.printStackTrace();
                }
            }
        });
    }
}
