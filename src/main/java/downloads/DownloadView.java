/*
 * Renders each Download in a JList as a vertical box holding a name/icon label, a text label and,
 * while unfinished, a progress bar. init chooses which of these parts appear, and it must run
 * before rendering, since the flags start false and leave nothing filled in.
 * getListCellRendererComponent chooses the finished or in-progress box from isDone, fills its
 * labels from the download, then colours everything to match the list's selection state. The
 * labels and bar are static, so all instances fill and return the same components, while
 * subclasses supply the icon through getIcon.
 */
package downloads;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.ListCellRenderer;

public abstract class DownloadView implements ListCellRenderer {

    /**
     * totalFormat drops trailing zeros, so 2.5 MB prints "2.5" and 3 MB prints "3"; currentFormat
     * keeps two places, so the read amount prints as "1.50".
     */
    private static final DecimalFormat totalFormat = new DecimalFormat("0.##");
    private static final DecimalFormat currentFormat = new DecimalFormat("0.00");
    /**
     * 1,048,576 bytes; byte counts are divided by this to five decimals before formatting.
     */
    private static final BigDecimal bytesInMegaByte = BigDecimal.valueOf(1024 * 1024);
    private static final JProgressBar progress = new JProgressBar();
    private static final JLabel progressName = new JLabel();
    private static final JLabel finishedName = new JLabel();
    private static final JLabel progressText = new JLabel();
    private static final JLabel finishedText = new JLabel();
    /*
     * The containers hold the icon/name label, the text label and the
     * progress bar; which of these are shown is chosen in init.
     */
    private JComponent progressRenderer = Box.createVerticalBox();
    private JComponent finishedRenderer = Box.createVerticalBox();

    static {
        currentFormat.setGroupingUsed(false);
        totalFormat.setGroupingUsed(false);
        // indent the texts by the icon text gap and use a smaller font
        int gap = progressText.getIconTextGap();
        progressText.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
        finishedText.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
        Font f = finishedText.getFont();
        // deriveFont with a float sets the point size, so both texts become one point smaller than
        // the label font.
        f = f.deriveFont((float) (f.getSize() - 1));
        finishedText.setFont(f);
        progressText.setFont(f);
        // no painted border, attached to the left
        progress.setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
        progress.setBorderPainted(false);
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    private boolean showName;
    private boolean showIcon;
    private boolean showProgress;

    protected final void init(boolean showName, boolean showIcon,
            boolean showProgress) {
        this.showName = showName;
        this.showIcon = showIcon;
        this.showProgress = showProgress;
        // Fresh boxes keep a second call from adding components twice; a Swing component has one
        // parent, so adding the shared static labels here takes them out of boxes built earlier.
        progressRenderer = Box.createVerticalBox();
        finishedRenderer = Box.createVerticalBox();
        // The name label also carries the icon, so it is added when either one is shown.
        if (showIcon || showName) {
            finishedRenderer.add(finishedName);
            progressRenderer.add(progressName);
        }
        if (showProgress) {
            finishedRenderer.add(finishedText);
            progressRenderer.add(progressText);
            progressRenderer.add(progress);
        }
        finishedRenderer.setAlignmentX(Component.LEFT_ALIGNMENT);
        finishedRenderer.setAlignmentY(Component.CENTER_ALIGNMENT);
        progressRenderer.setAlignmentX(Component.LEFT_ALIGNMENT);
        progressRenderer.setAlignmentY(Component.CENTER_ALIGNMENT);
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {

        Download d = (Download) value;
        Icon iconValue = getIcon(d);
        JComponent view;

        // A finished download gets the box without a bar, holding only the name and text labels.
        if (d.isDone()) {
            if (showName)
                finishedName.setText(d.getName());
            if (showIcon)
                finishedName.setIcon(iconValue);
            if (showProgress)
                finishedText.setText(getProgressDescription(d));
            view = finishedRenderer;
        } else {
            if (showName)
                progressName.setText(d.getName());
            if (showIcon)
                progressName.setIcon(iconValue);
            if (showProgress) {
                progressText.setText(getProgressDescription(d));
                BigInteger size = d.getExpectedSize();
                // A size of -1, meaning unknown, makes the bar animate instead of showing a
                // fraction.
                progress.setIndeterminate(size.intValue() == -1);
                // getProgress gives bytes read times 100 over the expected size, e.g. 524,288 of
                // 2,097,152 bytes gives 25, which fits the bar's default 0 to 100 range.
                progress.setValue(d.getProgress().intValue());
            }
            view = progressRenderer;
        }
        view.setOpaque(isSelected);
        if (isSelected) {
            // due to the opaque property the view paints itself
            // with the selection color (background)
            Color bg = list.getSelectionBackground();
            Color fg = list.getSelectionForeground();
            setColors(bg, fg);
        } else {
            // use the list's background and foreground colors
            Color bg = list.getBackground();
            Color fg = list.getForeground();
            setColors(bg, fg);
        }
        return view;
    }

    private void setColors(Color bg, Color fg) {
        progressRenderer.setBackground(bg);
        progressRenderer.setForeground(fg);
        finishedRenderer.setBackground(bg);
        finishedRenderer.setForeground(fg);
        progressName.setBackground(bg);
        progressName.setForeground(fg);
        progressText.setBackground(bg);
        progressText.setForeground(fg);
        finishedName.setBackground(bg);
        finishedName.setForeground(fg);
        finishedText.setBackground(bg);
        finishedText.setForeground(fg);
    }

    /**
     * Describes the size, state and remaining time of the download.
     */
    public String getProgressDescription(Download download) {
        BigInteger expectedSize = download.getExpectedSize();
        // This check comes first, so an unknown size never reaches the division below and reads
        // "Unknown size" even when cancelled.
        if (expectedSize.intValue() == -1) {
            return "Unknown size";
        }

        if (download.isCancelled()) {
            return  "Cancelled";
        }
        // Example: 3,670,016 bytes divided by 1,048,576 is 3.5, which prints as "3.5 MB".
        BigDecimal expectedMegaBytes = new BigDecimal(expectedSize).divide(bytesInMegaByte, 5, RoundingMode.HALF_UP);
        if (download.isDone()) {
            return totalFormat.format(expectedMegaBytes) + " MB";
        }
        BigDecimal readMegaBytes = new BigDecimal(download.getBytesRead()).divide(bytesInMegaByte, 5, RoundingMode.HALF_UP);
        BigDecimal remainingTime = download.getTimeRemaining();
        // Example: 1,572,864 of 3,670,016 bytes reads "1.50 MB of 3.5 - remaining time " followed
        // by HumanTime's text for the whole part of the remaining-time value.
        return currentFormat.format(readMegaBytes) + " MB" + " of " + totalFormat.format(expectedMegaBytes) + " - remaining time " + HumanTime.approximately(remainingTime.longValue());
    }

    /**
     * Returns no tooltip here; a subclass can override this to supply one per download.
     */
    public String getTooltipText(JList list, Download element) {
        return null;
    }

    /**
     *
     * @param element
     * @return the icon of the file type
     */
    public abstract Icon getIcon(Download element);

    // our size is not fixed
    public int getFixedCellHeight() {
        return -1;
    }

    /**
     * As with the height, -1 tells the caller that the width varies with each cell.
     */
    public int getFixedCellWidth() {
        return -1;
    }
}
