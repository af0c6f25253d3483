/*
 * Reads a 1000-byte in-memory stream and checks the byte count after single-byte, array and
 * end-of-stream reads, and the speed and remaining time for a known and an unknown size.
 */
package downloads;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import org.junit.Test;

public class StatisticsInputStreamTest {

    private static StatisticsInputStream stream(long expectedSize) {
        return new StatisticsInputStream(new ByteArrayInputStream(new byte[1000]), expectedSize);
    }

    @Test
    public void countsTheBytesOfBothReadForms() throws Exception {
        StatisticsInputStream in = stream(1000);
        in.read();
        in.read(new byte[10], 0, 10);
        assertEquals(BigInteger.valueOf(11), in.getBytesRead());
        // read(byte[]) goes through the counted three-argument read and gets the 989 bytes left.
        in.read(new byte[2000]);
        assertEquals(-1, in.read());
        // Results of -1 at end of stream add nothing, so the count stays at 1000.
        assertEquals(-1, in.read(new byte[10]));
        assertEquals(BigInteger.valueOf(1000), in.getBytesRead());
    }

    @Test
    public void measuresSpeedAndTimeRemainingOnlyForAKnownSize() throws Exception {
        StatisticsInputStream known = stream(1000000);
        StatisticsInputStream unknown = stream(-1);
        known.read(new byte[100]);
        unknown.read(new byte[100]);
        // Lets time pass so the speed is above zero.
        Thread.sleep(20);
        assertTrue(known.getBytesPerSecond().signum() > 0);
        assertTrue(known.getTimeRemaining().signum() > 0);
        // Scale 0 means the remaining time is in whole seconds.
        assertEquals(0, known.getTimeRemaining().scale());
        assertEquals(BigDecimal.ZERO, unknown.getTimeRemaining());
    }
}
