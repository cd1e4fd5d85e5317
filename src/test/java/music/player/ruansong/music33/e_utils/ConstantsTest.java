/*
 * Checks that isMatch refuses blank or whitespace-only text and filtered words in any case, while
 * isMatchSinger accepts an empty singer, since it has no blank check.
 */
package music.player.ruansong.music33.e_utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstantsTest {
    @Test
    public void filtersRefuseBlankTextFilteredWordsAndSingersIgnoringCase() {
        assertTrue(Constants.isMatch("love"));
        assertFalse(Constants.isMatch(""));
        assertFalse(Constants.isMatch("   "));
        assertFalse(Constants.isMatch("Love Song (KARAOKE Version)"));
        assertTrue(Constants.isMatchSinger("Mara Vell"));
        assertTrue(Constants.isMatchSinger(""));
        assertFalse(Constants.isMatchSinger("VARIOUS Artists"));
    }
}
