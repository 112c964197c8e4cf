/*
 * Classifies a connection rate into one of four one-letter bandwidth tiers by testing it against
 * three ascending thresholds.
 */
package com.quavovel.common.modules.bandwidth;

public class ConnectionRateMappings
{
    public static final long LOW_THRESHOLD = 56000;
    public static final long MEDIUM_THRESHOLD = 400000;
    public static final long HIGH_THRESHOLD = 1510000;

    public static final String DIAL_UP = "D";
    public static final String LOW_BRBD = "L";
    public static final String MEDIUM_BRBD = "M";
    public static final String HIGH_BRBD = "H";

    /**
     * Tests run from the highest threshold down, so each boundary is inclusive: 400000 gives M,
     * 399999 gives L, and anything below 56000, including zero or negatives, gives D.
     */
    public static String getType(long rate) {

        if (rate >= HIGH_THRESHOLD) {
            return HIGH_BRBD;
        } else if (rate >= MEDIUM_THRESHOLD) {
            return MEDIUM_BRBD;
        } else if (rate >= LOW_THRESHOLD) {
            return LOW_BRBD;
        } else {
            return DIAL_UP;
        }
    }
}
