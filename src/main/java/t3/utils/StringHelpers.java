package t3.utils;

import java.util.Locale;

/**
 * Formatting helpers for texts shown to the user.
 */
public final class StringHelpers {

    private StringHelpers() {
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** A fraction as a percentage with two decimals, e.g. 0.1234 gives "12.34%". */
    public static String toPercentage(double fraction) {
        return String.format(Locale.ENGLISH, "%.2f%%", fraction * 100);
    }

    /** Texts longer than maxLength end in "..." within maxLength characters; null gives "". */
    public static String cutOff(String s, int maxLength) {
        s = nullToEmpty(s);
        if (s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * A short, rounded form of a number: at most two decimals, and K, M or B for thousands,
     * millions and billions from ten thousand up, e.g. 12.3456 gives "12.35" and 1234567 "1.23M".
     */
    public static String doubleToLossyHumanReadable(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        double abs = Math.abs(value);
        String suffix = "";
        if (abs >= 1e9) {
            value /= 1e9;
            suffix = "B";
        } else if (abs >= 1e6) {
            value /= 1e6;
            suffix = "M";
        } else if (abs >= 1e4) {
            value /= 1e3;
            suffix = "K";
        }
        String text = String.format(Locale.ENGLISH, "%.2f", value);
        // drop trailing zeros of the fraction, and the point when nothing is left after it
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return ("-0".equals(text) ? "0" : text) + suffix;
    }

    /** The text without any white-space characters; null gives "". */
    public static String removeWhitespace(String s) {
        return nullToEmpty(s).replaceAll("\\s", "");
    }
}
