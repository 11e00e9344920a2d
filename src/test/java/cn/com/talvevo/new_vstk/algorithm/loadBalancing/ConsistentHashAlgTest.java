/*
 * Checks the edge cases of ConsistentHashAlg.getOne. No candidates, whether a null array, an empty
 * array or an empty list, give an empty string. A single candidate is returned as it is. With a
 * belong list, only addresses found in both lists may be picked.
 */
package cn.com.talvevo.new_vstk.algorithm.loadBalancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConsistentHashAlgTest {

    private final ConsistentHashAlg alg = new ConsistentHashAlg();

    @Test
    public void nothingToPickGivesEmptyString() {
        assertEquals("", alg.getOne((String[]) null));
        assertEquals("", alg.getOne(new String[0]));
        assertEquals("", alg.getOne(new ArrayList<String>()));
    }

    @Test
    public void oneAddressIsPicked() {
        assertEquals("a", alg.getOne(new String[] { "a" }));
        assertEquals("a", alg.getOne(Arrays.asList("a")));
    }

    @Test
    public void picksOnlyAvailableBelongUrls() {
        List<String> available = Arrays.asList("a", "b", "c");
        // Fifty draws, so that a pick outside the overlap of the two lists has many chances to
        // show up.
        for (int i = 0; i < 50; i++) {
            String one = alg.getOne(available, new String[] { "b", "c", "d" });
            assertTrue(one, one.equals("b") || one.equals("c"));
        }
        // Lists that share no address give "" rather than null or an exception.
        assertEquals("", alg.getOne(available, new String[] { "d", "e" }));
    }
}
