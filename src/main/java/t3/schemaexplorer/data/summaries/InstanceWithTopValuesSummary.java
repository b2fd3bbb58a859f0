package t3.schemaexplorer.data.summaries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.BsonValue;

/**
 * The most frequent string values, counted in a sample of at most MAX_VALUES values.
 */
public class InstanceWithTopValuesSummary extends InstanceNodeSummary {
    private static final long serialVersionUID = 1L;
    private static final int TOP = 10;

    private transient List<String> samples = new ArrayList<>();
    private List<Map.Entry<String, Double>> topValues = new ArrayList<>();
    private double recordedValueCount;

    @Override
    public void record(BsonValue value) {
        if (value.isString())
            sample(samples, value.asString().getValue());
    }

    @Override
    public void complete() {
        Map<String, Long> counts = samples.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        topValues = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(TOP)
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(e.getKey(), (double) e.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
        recordedValueCount = samples.size();
        samples = null;
    }

    /** Up to ten values with their counts in the sample, the most frequent first. */
    public List<Map.Entry<String, Double>> getTopValues() {
        return Collections.unmodifiableList(topValues);
    }

    /** The number of values sampled; the counts are shares of it. */
    public double getRecordedValueCount() {
        return recordedValueCount;
    }

    @Override
    public String getTitle() {
        return "Most frequent values";
    }

    /** Arguments: the value, its probability. */
    @Override
    public String getTooltipTemplate() {
        return "The value '%s' occurs with %s probability.";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
