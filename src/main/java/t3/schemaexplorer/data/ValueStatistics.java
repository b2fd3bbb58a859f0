package t3.schemaexplorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import t3.utils.gui.javafx.javafx.FxChartEntry;

/**
 * Histograms of numeric values.
 */
public final class ValueStatistics {
    /** The number of buckets a histogram has at most. */
    public static final int BUCKETS = 10;

    private ValueStatistics() {
    }

    /** One bucket of a histogram: the values v with lowerBoundInclusive <= v < upperBoundExclusive. */
    public static class HistogramEntry implements Serializable, FxChartEntry.DataPoint {
        private static final long serialVersionUID = 1L;

        public final double lowerBoundInclusive;
        public final double upperBoundExclusive;
        private final double bucketProbability;
        private final String label;

        public HistogramEntry(double lowerBoundInclusive, double upperBoundExclusive, double bucketProbability, String label) {
            this.lowerBoundInclusive = lowerBoundInclusive;
            this.upperBoundExclusive = upperBoundExclusive;
            this.bucketProbability = bucketProbability;
            this.label = label;
        }

        /** The share of the values that fall into this bucket. */
        public double getBucketProbability() {
            return bucketProbability;
        }

        /** The bucket's label on a chart axis, e.g. "10 - 19" or "0.5 - 1". */
        @Override
        public Object getDataPoint() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Splits the range of the values into at most BUCKETS buckets of equal width. Integral values
     * get whole-number bounds (e.g. 0-9, 10-19); otherwise the last bucket's upper bound lies just
     * above the maximum, so that every value falls into a bucket. Empty for no values.
     */
    public static List<HistogramEntry> histogram(Collection<Double> values, boolean integral) {
        List<HistogramEntry> entries = new ArrayList<>();
        if (values.isEmpty())
            return entries;
        double min = values.stream().mapToDouble(v -> v).min().getAsDouble();
        double max = values.stream().mapToDouble(v -> v).max().getAsDouble();
        double width;
        int n;
        if (integral) {
            width = Math.ceil((max - min + 1) / BUCKETS);
            n = (int) Math.ceil((max - min + 1) / width);
        } else {
            width = (max - min) / BUCKETS;
            n = width > 0 ? BUCKETS : 1;
        }
        long[] counts = new long[n];
        for (double v : values)
            counts[width > 0 ? (int) Math.min(n - 1, Math.floor((v - min) / width)) : 0]++;
        for (int i = 0; i < n; i++) {
            double lower = min + i * width;
            double upper = integral ? lower + width : (i == n - 1 ? Math.nextUp(max) : min + (i + 1) * width);
            String from = format(lower), to = integral ? format(upper - 1) : format(i == n - 1 ? max : upper);
            String label = from.equals(to) ? from : from + " - " + to;
            entries.add(new HistogramEntry(lower, upper, (double) counts[i] / values.size(), label));
        }
        return entries;
    }

    private static String format(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return String.valueOf((long) value);
        return String.format(java.util.Locale.ROOT, "%.4g", value).replaceAll("(\\.\\d*?)0+($|e)", "$1$2").replace(".e", "e").replaceAll("\\.$", "");
    }
}
