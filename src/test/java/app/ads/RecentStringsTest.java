/*
 * Drives the static RecentStrings store through one sequence of calls. It holds thirty-one strings
 * and evicts the oldest on overflow. A string added again counts as the newest.
 */
package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecentStringsTest {

    @Test
    public void keepsThirtyOneDropsOldestMovesReAddedToEndAndRemoves() {
        for (int i = 0; i < 31; i++) {
            RecentStrings.add("s" + i);
        }
        assertTrue(RecentStrings.contains("s0"));

        RecentStrings.add("s31");
        assertFalse(RecentStrings.contains("s0"));
        assertTrue(RecentStrings.contains("s1"));

        // Re-adding s1 makes it the newest, so adding s32 evicts s2 instead.
        RecentStrings.add("s1");
        RecentStrings.add("s32");
        assertTrue(RecentStrings.contains("s1"));
        assertFalse(RecentStrings.contains("s2"));

        RecentStrings.remove("s1");
        assertFalse(RecentStrings.contains("s1"));
    }
}
