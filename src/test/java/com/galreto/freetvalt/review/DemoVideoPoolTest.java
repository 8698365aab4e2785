/*
 * Checks that DemoVideoPool never returns the same clip twice in a row, even when the previous
 * draw came from another pool instance. Pools are fed a Random that returns scripted values.
 */
package com.galreto.freetvalt.review;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class DemoVideoPoolTest {
    private static final List<String> CLIPS =
            List.of("big-buck-bunny", "elephants-dream", "sintel", "tears-of-steel");

    @Test
    public void noClipIsDrawnTwiceInARowAcrossPools() {
        // This first draw uses a real Random and only sets the clip to avoid.
        int previous = CLIPS.indexOf(new DemoVideoPool().next().contentId);
        // A draw landing on the previous clip moves on by 1 to 3 places, whichever pool draws it.
        for (int offset = 0; offset < 3; offset++) {
            String next = new DemoVideoPool(draws(previous, offset)).next().contentId;
            // For example, from clip 0: offset 0 gives 1, then offset 1 from 1 gives 3, then
            // offset 2 from 3 gives (3 + 3) % 4 = 2.
            assertEquals(CLIPS.get((previous + 1 + offset) % 4), next);
            previous = CLIPS.indexOf(next);
        }
        int other = (previous + 2) % 4;
        // A draw two places from the previous clip is taken unchanged.
        assertEquals(CLIPS.get(other), new DemoVideoPool(draws(other)).next().contentId);
    }

    private static Random draws(Integer... values) {
        Iterator<Integer> next = Arrays.asList(values).iterator();
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // Ignores bound and returns the scripted values in order.
                return next.next();
            }
        };
    }
}
