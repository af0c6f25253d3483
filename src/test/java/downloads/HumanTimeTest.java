/*
 * Checks the rounding edges: 89 seconds gives (89 + 30) / 60 = 1 minute while 90 gives 2, and
 * 200000 gives (200000 + 43200) / 86400 = 2 days.
 */
package downloads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HumanTimeTest {

    @Test
    public void roundsToTheLargestUnitReached() {
        assertEquals("0 seconds", HumanTime.approximately(0));
        assertEquals("1 second", HumanTime.approximately(1));
        assertEquals("45 seconds", HumanTime.approximately(45));
        assertEquals("1 minute", HumanTime.approximately(89));
        assertEquals("2 minutes", HumanTime.approximately(90));
        assertEquals("1 hour", HumanTime.approximately(3600));
        assertEquals("2 days", HumanTime.approximately(200000));
    }
}
