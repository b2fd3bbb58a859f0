/*
 * Pins down the StringHelpers formats: percentages to two decimals, and cutting to a length with
 * "..." counted inside the limit, where null gives "". It also fixes how numbers round for
 * reading, with K, M and B suffixes.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringHelpersTest {

    @Test
    void formatsPercentagesAndCutsLongNames() {
        assertEquals("12.35%", StringHelpers.toPercentage(0.12345));
        assertEquals("100.00%", StringHelpers.toPercentage(1));
        assertEquals("abcdefg", StringHelpers.cutOff("abcdefg", 7));
        // 8 characters exceed 7, so 4 characters are kept and three dots added, 7 in all.
        assertEquals("abcd...", StringHelpers.cutOff("abcdefgh", 7));
        assertEquals("", StringHelpers.cutOff(null, 7));
    }

    @Test
    void roundsNumbersForHumans() {
        assertEquals("12.35", StringHelpers.doubleToLossyHumanReadable(12.3456));
        assertEquals("5", StringHelpers.doubleToLossyHumanReadable(5.0));
        assertEquals("9999", StringHelpers.doubleToLossyHumanReadable(9999));
        // 12500 takes the K suffix, while 9999 above stays a plain number.
        assertEquals("12.5K", StringHelpers.doubleToLossyHumanReadable(12500));
        assertEquals("-1.23M", StringHelpers.doubleToLossyHumanReadable(-1234567));
        assertEquals("2B", StringHelpers.doubleToLossyHumanReadable(2e9));
    }
}
