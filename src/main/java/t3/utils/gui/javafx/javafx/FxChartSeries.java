package t3.utils.gui.javafx.javafx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The entries of one chart series, in display order.
 */
public class FxChartSeries {

    private final List<FxChartEntry> entries;
    private boolean multiplexed;

    private FxChartSeries(List<FxChartEntry> entries) {
        this.entries = entries;
    }

    /** A series of the map entries' keys and values. */
    public static FxChartSeries withMapEntries(Collection<? extends Map.Entry<?, Double>> mapEntries) {
        List<FxChartEntry> entries = new ArrayList<>();
        mapEntries.forEach(e -> entries.add(new FxChartEntry(e.getKey(), e.getValue())));
        return new FxChartSeries(entries);
    }

    public static FxChartSeries withCustomEntries(List<FxChartEntry> entries) {
        return new FxChartSeries(new ArrayList<>(entries));
    }

    /**
     * Makes each entry a series of its own: each gets its own colour and legend item, and the
     * entries of a stacked bar chart stack up.
     */
    public FxChartSeries multiplex() {
        multiplexed = true;
        return this;
    }

    List<FxChartEntry> getEntries() {
        return entries;
    }

    boolean isMultiplexed() {
        return multiplexed;
    }
}
