package t3.utils.gui.javafx.javafx;

import org.eclipse.swt.graphics.RGB;

/**
 * One value of a chart: a key (the bar's category or the slice's name) and its value.
 */
public class FxChartEntry {

    /**
     * A key that stands for a data point other than itself, e.g. a histogram bucket; the chart
     * builder's key mapper sees every key as a data point.
     */
    public interface DataPoint {
        Object getDataPoint();
    }

    private final Object key;
    private final double value;
    private RGB color;

    public FxChartEntry(Object key, double value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }

    /** The colour of this entry's bar or slice, instead of the palette's. */
    public void setColor(RGB color) {
        this.color = color;
    }

    RGB getColor() {
        return color;
    }
}
