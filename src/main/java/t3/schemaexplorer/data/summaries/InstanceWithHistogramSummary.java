package t3.schemaexplorer.data.summaries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.BsonNumber;
import org.bson.BsonValue;

import t3.schemaexplorer.data.ValueStatistics;

/**
 * Minimum, maximum, average and zero count of numeric values (over all of them), and their
 * histogram (from a sample of at most MAX_VALUES values).
 */
public class InstanceWithHistogramSummary extends InstanceNodeSummary {
    private static final long serialVersionUID = 1L;

    private final boolean integral;
    private long count;
    private long zeroCount;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private double sum;
    private transient List<Double> samples = new ArrayList<>();
    private ArrayList<ValueStatistics.HistogramEntry> histogram;

    /** @param integral whole-number values (integers, lengths): the buckets get whole-number bounds */
    public InstanceWithHistogramSummary(boolean integral) {
        this.integral = integral;
    }

    @Override
    public void record(BsonValue value) {
        if (value instanceof BsonNumber) {
            try {
                recordValue(((BsonNumber) value).doubleValue());
            } catch (ArithmeticException ex) {
                // a Decimal128 NaN or infinity: not part of the statistics
            }
        }
    }

    /** Records a number; NaN and infinities are left out. */
    protected void recordValue(double value) {
        if (!Double.isFinite(value))
            return;
        count++;
        if (value == 0)
            zeroCount++;
        min = Math.min(min, value);
        max = Math.max(max, value);
        sum += value;
        sample(samples, value);
    }

    @Override
    public void complete() {
        histogram = samples.isEmpty() ? null : new ArrayList<>(ValueStatistics.histogram(samples, integral));
        samples = null;
    }

    /** The buckets, about ten; empty when there were no values. */
    public Optional<List<ValueStatistics.HistogramEntry>> getHistogram() {
        return Optional.ofNullable(histogram);
    }

    public double getMinValue() {
        return count == 0 ? 0 : min;
    }

    public double getMaxValue() {
        return count == 0 ? 0 : max;
    }

    public double getAverage() {
        return count == 0 ? 0 : sum / count;
    }

    public long getZeroCount() {
        return zeroCount;
    }

    /** What the numbers are, for labels such as "Minimum Value". */
    public String getValueAlias() {
        return "Value";
    }

    @Override
    public String getTitle() {
        return "Value distribution";
    }

    /** Arguments: the bucket's probability, its lower bound, its upper bound (exclusive). */
    @Override
    public String getTooltipTemplate() {
        return "Values from %2$s to below %3$s occur with %1$s probability.";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
