package t3.schemaexplorer.data.summaries;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import org.bson.BsonValue;

/**
 * A summary of the values of an instance, filled while the analysis records them. Value charts
 * are built from at most MAX_VALUES values (a uniform sample when there are more).
 */
public abstract class InstanceNodeSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The most values a summary samples for its charts. */
    public static final int MAX_VALUES = 5000;

    private transient Random random;
    private transient long offered;

    /** The title of the summary's chart or statistics section. */
    public abstract String getTitle();

    /**
     * A String.format template for a chart bar's tooltip; the arguments depend on the summary.
     * Null for a summary whose charts build their own tooltips.
     */
    public String getTooltipTemplate() {
        return null;
    }

    public abstract void accept(InstanceNodeSummaryVisitor visitor);

    /** Records one value of the instance's type. */
    public abstract void record(BsonValue value);

    /** Computes the summary from the recorded values; called once after the last one. */
    public void complete() {
    }

    /** Adds the value to a uniform sample (reservoir) of at most MAX_VALUES values. */
    protected <T> void sample(List<T> samples, T value) {
        offered++;
        if (samples.size() < MAX_VALUES) {
            samples.add(value);
            return;
        }
        if (random == null)
            random = new Random(MAX_VALUES);
        long slot = (long) (random.nextDouble() * offered);
        if (slot < MAX_VALUES)
            samples.set((int) slot, value);
    }
}
