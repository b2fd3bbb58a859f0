package t3.utils.gui.javafx.javafx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import org.eclipse.swt.graphics.RGB;

import t3.utils.StringHelpers;
import t3.utils.swt.SwtUtils;

/**
 * Builds JavaFX charts of {@link FxChartSeries}: horizontal bars, stacked horizontal bars and
 * pies, with tooltips, click handling, value labels and a legend.
 */
public class FxChartBuilder {

    /** The charts' colours, as "#RRGGBB" (callers may append an alpha pair). */
    public static final List<String> DEFAULT_PALETTE = List.of("#3C8DBC", "#E8A33D", "#5AAE61", "#D9534F",
            "#8E6CB8", "#3DB7B0", "#B5A642", "#D46FA4");

    /** A tooltip text for an entry, its (mapped) key and its formatted value. */
    @FunctionalInterface
    public interface TooltipProvider {
        String apply(FxChartEntry entry, Object key, String value);
    }

    private final List<FxChartSeries> series = new ArrayList<>();
    /** The colour of each series (of each slice for a pie) of the chart built. */
    private final List<String> colors = new ArrayList<>();
    private Consumer<FxChartEntry> onClick;
    private TooltipProvider tooltips = (entry, key, value) -> key + ": " + value;
    private Function<FxChartEntry.DataPoint, Object> keyMapper;
    private double minWidth = -1;
    private double minHeight = -1;
    private double maxHeight = -1;
    private boolean valueLabels;
    private boolean keyLabels;
    private boolean percentage;
    private boolean keysAreNumbers;
    private boolean legend;
    private double[] fixedRange;

    public FxChartBuilder addSeries(FxChartSeries s) {
        series.add(s);
        return this;
    }

    /** Called with the entry whose bar or slice was clicked. */
    public FxChartBuilder onClick(Consumer<FxChartEntry> handler) {
        this.onClick = handler;
        return this;
    }

    public FxChartBuilder withMinSize(double width, double height) {
        this.minWidth = width;
        this.minHeight = height;
        return this;
    }

    public FxChartBuilder withMaxHeight(double height) {
        this.maxHeight = height;
        return this;
    }

    /** Tooltips from the (mapped) key and the formatted value. */
    public FxChartBuilder withCustomTooltips(BiFunction<Object, String, String> provider) {
        this.tooltips = (entry, key, value) -> provider.apply(key, value);
        return this;
    }

    /** Tooltips from the entry, its (mapped) key and the formatted value. */
    public FxChartBuilder withCustomTooltips(TooltipProvider provider) {
        this.tooltips = provider;
        return this;
    }

    /** Shows each bar's value beside it. */
    public FxChartBuilder showValueLabels() {
        this.valueLabels = true;
        return this;
    }

    /** Shows the keys on the category axis. */
    public FxChartBuilder showKeyLabels() {
        this.keyLabels = true;
        return this;
    }

    /** Values are fractions, shown as percentages. */
    public FxChartBuilder withPercentageScale() {
        this.percentage = true;
        return this;
    }

    public FxChartBuilder withFixedValueRange(double lower, double upper) {
        this.fixedRange = new double[] { lower, upper };
        return this;
    }

    /** Numeric keys are shown in short form and ascend upwards; other keys read top-down. */
    public FxChartBuilder keysAreNumbers() {
        this.keysAreNumbers = true;
        return this;
    }

    /**
     * Maps each entry's key to the key shown (the category of a bar chart). A key that is no
     * {@link FxChartEntry.DataPoint} is wrapped into one that returns the key.
     */
    public FxChartBuilder withKeyMapper(Function<FxChartEntry.DataPoint, Object> mapper) {
        this.keyMapper = mapper;
        return this;
    }

    public FxChartBuilder showLegend() {
        this.legend = true;
        return this;
    }

    /** Bars from left to right, one row per key; each series in its colour. */
    public Region createHorizontalBarChart() {
        NumberAxis valueAxis = createValueAxis(false);
        return fillXyChart(new BarChart<>(valueAxis, new CategoryAxis()) {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                colorLegend(this, ".bar-legend-symbol.series");
            }
        });
    }

    /** Bars of the series stacked from left to right, one row per key. */
    public Region createStackedBarChart() {
        NumberAxis valueAxis = createValueAxis(true);
        return fillXyChart(new StackedBarChart<>(valueAxis, new CategoryAxis()) {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                colorLegend(this, ".bar-legend-symbol.series");
            }
        });
    }

    /** One slice per entry of all series. */
    public Region createPieChart() {
        PieChart chart = new PieChart() {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                colorLegend(this, ".pie-legend-symbol.data");
            }
        };
        List<FxChartEntry> entries = new ArrayList<>();
        series.forEach(s -> entries.addAll(s.getEntries()));
        colors.clear();
        for (int i = 0; i < entries.size(); i++) {
            FxChartEntry entry = entries.get(i);
            chart.getData().add(new PieChart.Data(String.valueOf(mapKey(entry)), Math.max(0, entry.getValue())));
            colors.add(colorOf(entry.getColor(), i));
            Node slice = chart.getData().get(i).getNode();
            slice.setStyle("-fx-pie-color: " + colors.get(i) + ";");
            decorate(slice, entry);
        }
        chart.setLabelsVisible(!legend);
        return finish(chart);
    }

    private NumberAxis createValueAxis(boolean stacked) {
        double max = 0;
        for (FxChartSeries s : series) {
            double sum = 0;
            for (FxChartEntry e : s.getEntries()) {
                max = Math.max(max, e.getValue());
                sum += Math.max(0, e.getValue());
            }
            if (stacked && s.isMultiplexed()) {
                max = Math.max(max, sum);
            }
        }
        NumberAxis axis = new NumberAxis();
        axis.setAutoRanging(false);
        axis.setAnimated(false);
        if (fixedRange != null) {
            axis.setLowerBound(fixedRange[0]);
            axis.setUpperBound(fixedRange[1]);
            axis.setTickUnit(niceTick((fixedRange[1] - fixedRange[0]) / 5));
        } else {
            // room for the value labels right of the longest bar
            double tick = niceTick(Math.max(max * (valueLabels ? 1.25 : 1.05), percentage ? 0.01 : 1) / 5);
            axis.setLowerBound(0);
            axis.setTickUnit(tick);
            axis.setUpperBound(Math.ceil(max * (valueLabels ? 1.25 : 1.05) / tick) * tick);
        }
        if (percentage) {
            axis.setTickLabelFormatter(new StringConverter<>() {
                @Override
                public String toString(Number n) {
                    return StringHelpers.doubleToLossyHumanReadable(n.doubleValue() * 100) + "%";
                }

                @Override
                public Number fromString(String s) {
                    return null;
                }
            });
        }
        return axis;
    }

    /** 1, 2, 2.5 or 5 times a power of ten, at least the given step. */
    private static double niceTick(double step) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        for (double f : new double[] { 1, 2, 2.5, 5, 10 }) {
            if (f * magnitude >= step) {
                return f * magnitude;
            }
        }
        return 10 * magnitude;
    }

    private Region fillXyChart(XYChart<Number, String> chart) {
        CategoryAxis keyAxis = (CategoryAxis) chart.getYAxis();
        chart.setAnimated(false);
        keyAxis.setAnimated(false);
        keyAxis.setTickLabelsVisible(keyLabels);
        keyAxis.setTickMarkVisible(keyLabels);
        colors.clear();
        // series entries expanded: a multiplexed series gives one series per entry
        List<List<FxChartEntry>> all = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (FxChartSeries s : series) {
            if (s.isMultiplexed()) {
                s.getEntries().forEach(e -> {
                    all.add(List.of(e));
                    names.add(String.valueOf(e.getKey()));
                    colors.add(colorOf(e.getColor(), colors.size()));
                });
            } else {
                all.add(s.getEntries());
                names.add("");
                colors.add(colorOf(null, colors.size()));
            }
        }
        List<String> categories = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<List<String>> seriesCategories = new ArrayList<>();
        for (List<FxChartEntry> entries : all) {
            List<String> cats = new ArrayList<>();
            Set<String> inSeries = new HashSet<>();
            for (FxChartEntry e : entries) {
                String cat = categoryOf(e);
                // equal keys (e.g. blank padding rows) must stay rows of their own
                while (!inSeries.add(cat)) {
                    cat += "\u200B";
                }
                cats.add(cat);
                if (seen.add(cat)) {
                    categories.add(cat);
                }
            }
            seriesCategories.add(cats);
        }
        if (!keysAreNumbers) {
            // the axis lists categories bottom-up: the first key goes on top
            Collections.reverse(categories);
        }
        keyAxis.setCategories(FXCollections.observableArrayList(categories));

        for (int i = 0; i < all.size(); i++) {
            XYChart.Series<Number, String> s = new XYChart.Series<>();
            s.setName(names.get(i));
            for (int j = 0; j < all.get(i).size(); j++) {
                s.getData().add(new XYChart.Data<>(all.get(i).get(j).getValue(), seriesCategories.get(i).get(j)));
            }
            chart.getData().add(s);
        }
        for (int i = 0; i < all.size(); i++) {
            List<XYChart.Data<Number, String>> data = chart.getData().get(i).getData();
            for (int j = 0; j < data.size(); j++) {
                FxChartEntry entry = all.get(i).get(j);
                Node bar = data.get(j).getNode();
                bar.setStyle("-fx-bar-fill: " + (entry.getColor() != null ? colorOf(entry.getColor(), 0) : colors.get(i)) + ";");
                // blank keys are padding rows: no label
                if (valueLabels && bar instanceof StackPane pane && !"".equals(entry.getKey())) {
                    addValueLabel(pane, entry);
                }
                decorate(bar, entry);
            }
        }
        return finish(chart);
    }

    private void addValueLabel(StackPane bar, FxChartEntry entry) {
        Text label = new Text(formatValue(entry.getValue()));
        label.setManaged(false);
        label.setTextOrigin(VPos.CENTER);
        label.layoutXProperty().bind(bar.widthProperty().add(SwtUtils.logical2PhysicalX(4)));
        label.layoutYProperty().bind(bar.heightProperty().divide(2));
        bar.getChildren().add(label);
    }

    /** Tooltip and click handling for a bar or slice. */
    private void decorate(Node node, FxChartEntry entry) {
        String text = tooltips.apply(entry, mapKey(entry), formatValue(entry.getValue()));
        node.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> FxTooltipController.getInstance().showTooltip(node, text,
                e.getScreenX() + SwtUtils.logical2PhysicalX(12), e.getScreenY() + SwtUtils.logical2PhysicalY(16)));
        if (onClick != null) {
            node.setCursor(Cursor.HAND);
            node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    onClick.accept(entry);
                }
            });
        }
    }

    private Region finish(Chart chart) {
        chart.setLegendVisible(legend);
        // at the bottom, the legend is dropped when the chart is low
        chart.setLegendSide(Side.RIGHT);
        if (minWidth >= 0) {
            chart.setMinWidth(minWidth);
        }
        if (minHeight >= 0) {
            chart.setMinHeight(minHeight);
            chart.setPrefHeight(minHeight);
        }
        if (maxHeight >= 0) {
            chart.setMaxHeight(maxHeight);
            chart.setPrefHeight(maxHeight);
        }
        return chart;
    }

    private Object mapKey(FxChartEntry entry) {
        if (keyMapper == null) {
            return entry.getKey();
        }
        Object key = entry.getKey();
        return keyMapper.apply(key instanceof FxChartEntry.DataPoint p ? p : () -> key);
    }

    private String categoryOf(FxChartEntry entry) {
        Object key = mapKey(entry);
        if (keysAreNumbers && key instanceof Number n) {
            return StringHelpers.doubleToLossyHumanReadable(n.doubleValue());
        }
        return String.valueOf(key);
    }

    private String formatValue(double value) {
        return percentage ? StringHelpers.toPercentage(value) : StringHelpers.doubleToLossyHumanReadable(value);
    }

    /** The legend shows the colours of the series (or slices), once it has been laid out. */
    private void colorLegend(Chart chart, String symbolSelector) {
        for (int i = 0; i < colors.size(); i++) {
            Node symbol = chart.lookup(symbolSelector + i);
            if (symbol != null) {
                symbol.setStyle("-fx-background-color: " + colors.get(i) + ";");
            }
        }
    }

    /** The given colour, else the palette's colour at the index, darker on each round. */
    private static String colorOf(RGB rgb, int index) {
        if (rgb != null) {
            return String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
        }
        int n = DEFAULT_PALETTE.size();
        Color c = Color.web(DEFAULT_PALETTE.get(index % n)).deriveColor(0, 1, Math.pow(0.7, index / n), 1);
        return String.format("#%02X%02X%02X", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
                Math.round(c.getBlue() * 255));
    }
}
