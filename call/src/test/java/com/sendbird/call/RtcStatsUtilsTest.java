/*
 * Checks the call-quality score: about 4.4 with no delay, jitter or loss, lower with either delay
 * or loss, and exactly 1.0 at full loss.
 */
package com.sendbird.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The call-quality score sent in the stats log.
 */
public class RtcStatsUtilsTest {

    @Test
    public void mosFallsWithDelayAndLossWithinItsRange() {
        double perfect = RtcStatsUtils.getMos(0, 0, 0);
        double delayed = RtcStatsUtils.getMos(30, 300, 0);
        double lossy = RtcStatsUtils.getMos(0, 0, 10);

        assertEquals(4.4, perfect, 0.05);
        assertTrue(delayed < perfect && lossy < perfect);
        assertEquals(1.0, RtcStatsUtils.getMos(0, 0, 100), 0.0);
    }
}
