package downloads;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes read through it and measures the speed and the time
 * remaining since it was created.
 */
public class StatisticsInputStream extends FilterInputStream {

    private final long expectedSize;
    private final long startNanos = System.nanoTime();
    /**
     * Written by the reading thread, read by others such as the event
     * dispatch thread.
     */
    private final AtomicLong bytesRead = new AtomicLong();

    /**
     * @param delegate the stream to read from
     * @param expectedSize the number of bytes expected, -1 when unknown
     */
    public StatisticsInputStream(InputStream delegate, long expectedSize) {
        super(delegate);
        this.expectedSize = expectedSize;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1)
            updateMeasure(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n != -1)
            updateMeasure(n);
        return n;
    }

    /**
     * Called after each read with the number of bytes it returned.
     */
    protected void updateMeasure(int bytesRead) {
        this.bytesRead.addAndGet(bytesRead);
    }

    /**
     * @return the bytes read so far
     */
    public BigInteger getBytesRead() {
        return BigInteger.valueOf(bytesRead.get());
    }

    /**
     * @return the bytes read divided by the seconds since creation, zero
     * before any time has passed
     */
    public BigDecimal getBytesPerSecond() {
        long nanos = System.nanoTime() - startNanos;
        if (nanos <= 0)
            return BigDecimal.ZERO;
        return BigDecimal.valueOf(bytesRead.get()).movePointRight(9)
                .divide(BigDecimal.valueOf(nanos), MathContext.DECIMAL64);
    }

    /**
     * @return the whole seconds that the bytes left to the expected size
     * still need at the current speed, zero while the size is unknown or the
     * speed is zero
     */
    public BigDecimal getTimeRemaining() {
        BigDecimal speed = getBytesPerSecond();
        if (expectedSize == -1 || speed.signum() == 0)
            return BigDecimal.ZERO;
        BigDecimal left = BigDecimal.valueOf(expectedSize).subtract(new BigDecimal(getBytesRead()));
        return left.divide(speed, 0, RoundingMode.HALF_UP);
    }
}
