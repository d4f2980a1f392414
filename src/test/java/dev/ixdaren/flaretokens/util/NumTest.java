/*
 * Pins down Num with fixed examples. parse returns -1 for text it refuses, roll returns a whole
 * number inside a range or a single value, and the formatters give suffixed short forms and
 * comma-grouped forms.
 */
package dev.ixdaren.flaretokens.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NumTest {
    @Test
    void parsesAmountsAndRefusesBadOnes() {
        assertEquals(2500, Num.parse("2.5k"));
        assertEquals(10000, Num.parse("10,000"));
        // Dots can group thousands, yet 2.5 with no suffix is not whole and gives -1.
        assertEquals(1234567, Num.parse("1.234.567"));
        assertEquals(1000000, Num.parse("1m"));
        assertEquals(-1, Num.parse("2.5"));
        assertEquals(-1, Num.parse("-5"));
        assertEquals(-1, Num.parse("abc"));
        // Even with a valid suffix, an amount this large is refused.
        assertEquals(-1, Num.parse("99999999t"));
    }

    @Test
    void rollsInsideTheRange() {
        for (int i = 0; i < 50; i++) {
            long r = Num.roll("(100 to 500)");
            assertTrue(r >= 100 && r <= 500, "rolled " + r);
        }
        long inward = Num.roll("4.5-2.5");
        // The bounds 2.5 and 4.5 round inward to 3 and 4.
        assertTrue(inward == 3 || inward == 4, "rolled " + inward);
        assertEquals(3, Num.roll("2.5"));
        assertEquals(0, Num.roll("nope"));
    }

    @Test
    void formatsShortAndGrouped() {
        assertEquals("1.5k", Num.shortFormat(1500));
        // 999960 rounds to 1M rather than showing as 1000k.
        assertEquals("1M", Num.shortFormat(999960));
        assertEquals("1,234,567", Num.commas(1234567));
    }
}
