package downloads;

/**
 * Turns a duration into a short approximate text such as "2 minutes".
 */
public final class HumanTime {

    private static final long[] unitSeconds = {24 * 60 * 60, 60 * 60, 60, 1};
    private static final String[] unitNames = {"day", "hour", "minute", "second"};

    /**
     * Gives the duration in the largest of days, hours, minutes and seconds
     * that it reaches, rounded to the nearest whole one: 90 gives "2 minutes".
     *
     * @param seconds the duration in seconds
     * @return the duration as text, singular for one
     */
    public static String approximately(long seconds) {
        int unit = 0;
        while (unit < unitSeconds.length - 1 && seconds < unitSeconds[unit])
            unit++;
        long count = (seconds + unitSeconds[unit] / 2) / unitSeconds[unit];
        return count + " " + unitNames[unit] + (count == 1 ? "" : "s");
    }
}
