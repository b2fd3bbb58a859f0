/*
 * Builds a JavaFX panel showing how date values are spread: bar rows for hour of day, day of week,
 * month and week of year, then a strip for the whole span of raw sample dates. The constructor
 * copies the given Data, and create() stacks the rows with 10-pixel spacers. Each bar row reads a
 * 0-based key per bar, clamps it to 0..1, scales it against the row's largest value and draws it
 * with createPercentageBar in a grid of equal-width columns. The sample strip is rebuilt by
 * repaintSamplesBar each time its label grid changes width.
 */
package t3.schemaexplorer.gui.results;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.apache.commons.math3.random.EmpiricalDistribution;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import t3.utils.StringHelpers;
import t3.utils.gui.javafx.javafx.FxChartBuilder;
import t3.utils.gui.javafx.javafx.FxTooltipController;
import t3.utils.swt.SwtUtils;

/**
 * Build one instance from a Data, then call create(); each call builds fresh nodes from the copied
 * data.
 */
public class DateCompassBuilder {
    /**
     * Maps hold probabilities keyed by 0-based index; a missing key is drawn as 0.
     */
    public static class Data {
        public Map<Integer, Double> dayOfWeek;    // Index 0 = Monday, 1 = Tuesday, 2 = Wednesday and so on.
        public Map<Integer, Double> month;        // Index 0 = January, 1 = February and so on.
        public Map<Integer, Double> hour;         // Index 0 = 0:00 - 1:00, Index 1 = 1:00 - 2:00 ...
        public List<Date> samples;
        /**
         * Keys 0 to 51 are read by createWeekBars and shown to the user as weeks 1 to 52.
         */
        public Map<Integer, Double> weeks;
    }

    /**
     * When the palette entry is a six-digit hex colour, Color.valueOf reads the appended 99 as the
     * alpha byte, 153/255, about 60% opacity.
     */
    public static final Color DEFAULT_BAR_COLOR  = Color.valueOf(FxChartBuilder.DEFAULT_PALETTE.get(0) + "99");
    public static final Color DISABLED_BAR_COLOR = Color.valueOf("CCCCCC");
    /**
     * Private copy, so later edits to the caller's maps or list do not change what is drawn.
     */
    private Data data = new Data();

    /**
     * A null map becomes empty, but samples must be non-null, since Guava's newArrayList rejects
     * null, and createSampleLabels also needs at least one sample.
     */
    public DateCompassBuilder(Data data) {
        this.data.dayOfWeek = Maps.newHashMap(Optional.ofNullable(data.dayOfWeek).orElse(Collections.emptyMap()));
        this.data.month     = Maps.newHashMap(Optional.ofNullable(data.month).orElse(Collections.emptyMap()));
        this.data.hour      = Maps.newHashMap(Optional.ofNullable(data.hour).orElse(Collections.emptyMap()));
        this.data.weeks     = Maps.newHashMap(Optional.ofNullable(data.weeks).orElse(Collections.emptyMap()));
        this.data.samples   = Lists.newArrayList(data.samples);
    }

    /**
     * An empty map yields 1.0, so 1 / max stays finite for the scaling factors.
     */
    private double getMaximumMapValue(Map<Integer, Double> map) {
        return map.values().stream().mapToDouble(x -> x).max().orElse(1.0);
    }

    public Region create() {
        return stackVertically(
            createHourOfDayBars(),
            createVerticalSpacer(10),
            createDayOfWeekBarsWithLabels(),
            createVerticalSpacer(10),
            createMonthBars(),
            createVerticalSpacer(10),
            createWeekBars(),
            createVerticalSpacer(10),
            createSamplesBar()
        );
    }

    /**
     * The labels span the full width, so their width sets the bin count, and every resize redraws
     * the strip.
     */
    private Node createSamplesBar() {
        final HBox bars = new HBox();
        final GridPane labels = createSampleLabels();
        labels.widthProperty().addListener((observable, oldValue, newValue) -> repaintSamplesBar(bars, newValue.intValue()));
        // Width 10 gives 5 bins until layout reports the real width through the listener.
        repaintSamplesBar(bars, 10);
        final VBox box = new VBox();
        box.getChildren().addAll(headline("All-time value distribution"), bars, labels);
        return box;
    }

    /**
     * One 2-pixel line per bin, so the bin count is width / 2, for example 300 pixels gives 150
     * bins; below 2 pixels there would be no bins, so the strip stays empty.
     */
    private void repaintSamplesBar(HBox bars, int width) {
        bars.getChildren().clear();
        if(width < 2) return;

        final List<Double> sampleAmplitudes = new ArrayList<>();
        final List<Date> sampleValues = new ArrayList<>();
        final EmpiricalDistribution sampleHistogram = new EmpiricalDistribution(width / 2);
        final double[] rawValues = new double[data.samples.size()];
        final TreeMap<Double, Date> amplitudeToSample = new TreeMap<>();
        for(int i=0;i<data.samples.size();i++) {
            // Integer division groups times into 100-second steps; samples in the same step share
            // one key, and the later sample in the list wins in amplitudeToSample.
            rawValues[i] = data.samples.get(i).toInstant().getEpochSecond() / 100;
            amplitudeToSample.put(rawValues[i], data.samples.get(i));
        }
        sampleHistogram.load(rawValues);
        final List<SummaryStatistics> stats = sampleHistogram.getBinStats();
        // The tallest bin's count, used to normalise every bin to 0..1.
        final double maxAmplitude = stats.stream().mapToDouble(x -> x.getN()).max().getAsDouble();
        final double[] bounds = sampleHistogram.getUpperBounds();
        for(int i=0;i<sampleHistogram.getBinCount();i++) {
            long amplitude = stats.get(i).getN();
            // Non-empty bins get at least 10% of the maximum so they stay visible.
            if(amplitude > 0) amplitude = Math.max(amplitude, (long) (maxAmplitude * 0.1));
            sampleAmplitudes.add(amplitude / maxAmplitude);
            // The bin's tooltip date is the greatest sample strictly below its upper bound, or, if
            // none, the first sample at or above it.
            sampleValues.add(Optional.ofNullable(amplitudeToSample.lowerEntry(bounds[i]))
                .orElse(amplitudeToSample.ceilingEntry(bounds[i])).getValue());
        }

        for(int i=0;i<sampleAmplitudes.size();i++) {
            Date sampleDate = sampleValues.get(i);
            Line line = new Line();
            line.setStartX(0);
            line.setStartY(0);
            line.setEndX(0);
            line.setEndY(40);
            line.setStrokeWidth(2);
            // Opacity grows with the normalised height, so an empty bin (0) is invisible and
            // taller bins are darker.
            Color color = DEFAULT_BAR_COLOR.deriveColor(0, 1, 1, 2 * sampleAmplitudes.get(i));
            line.setStroke(color);
            bars.getChildren().add(line);
            // Bins at or below 5% of the tallest bin, including every empty one, get no tooltip.
            if(sampleAmplitudes.get(i) > 0.05) {
                line.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
                    Bounds b = line.getLayoutBounds();
                    // Anchors the tooltip 20 pixels below the line's horizontal centre, converted
                    // to screen coordinates.
                    Point2D p =  new Point2D(b.getMinX() + b.getWidth() / 2, b.getMaxY() + 20);
                    p = line.localToScreen(p);
                    FxTooltipController.getInstance().showTooltip(line, dateToString(sampleDate), p.getX(), p.getY());
                });
            }
        }
    }

    private String dateToString(Date date) {
        // Short date and time in the English locale, so labels do not follow the system locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH).format(date);
    }

    private GridPane createSampleLabels() {
        GridPane labels = new GridPane();
        // Sorted by epoch second so the first and last entries are the earliest and latest
        // samples, placed under the two ends of the strip.
        List<Date> sortedSamples = data.samples.stream().sorted((a, b) -> Long.compare(a.toInstant().getEpochSecond(), b.toInstant().getEpochSecond())).collect(Collectors.toList());
        labels.add(createLabel(dateToString(sortedSamples.get(0))), 0, 0);
        labels.add(createLabel(dateToString(sortedSamples.get(sortedSamples.size() - 1))), 1, 0);

        // Two 50% columns, left and right aligned, pin the labels to the strip's edges.
        final List<HPos> alignments = Lists.newArrayList(HPos.LEFT, HPos.RIGHT);
        for(int i=0;i<2;i++) {
            final ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(50);
            constraint.setHalignment(alignments.get(i));
            labels.getColumnConstraints().add(constraint);
        }
        return labels;
    }

    private Node createMonthBars() {
        // The largest month gets full height; for example, with a maximum of 0.2, a month of 0.1
        // is drawn at 0.5 while its tooltip still shows the unscaled value.
        final double scaling = 1.0 / getMaximumMapValue(this.data.month);
        final String[] monthStrings = new String[] {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December" };
        GridPane bars = createBarGrid(IntStream.range(0, 12).boxed()
            .map(i -> {
                // A missing month counts as 0, and stored values are clamped to 0..1 before
                // scaling.
                final double value = Math.max(0, Math.min(1, Optional.ofNullable(this.data.month.get(i)).orElse(0.0)));
                return createPercentageBar(null, value * scaling, "Values are within " + monthStrings[i] + " with " + StringHelpers.toPercentage(value) + " probability");
            }).collect(Collectors.toList()));
        final VBox box = new VBox();
        box.getChildren().addAll(headline("Monthly value distribution"), bars, createMonthLabels());
        return box;
    }

    private Node createMonthLabels() {
        return new VBox();
    }

    /**
     * 52 bars with 0-based keys; the tooltip adds 1 to show the week number.
     */
    private Node createWeekBars() {
        final double scaling = 1.0 / getMaximumMapValue(this.data.weeks);
        GridPane bars = createBarGrid(IntStream.range(0, 52).boxed()
            .map(i -> {
                final double value = Math.max(0, Math.min(1, Optional.ofNullable(this.data.weeks.get(i)).orElse(0.0)));
                return createPercentageBar(null, value * scaling, "Values are in week " + (i + 1) + " with " + StringHelpers.toPercentage(value) + " probability");
            }).collect(Collectors.toList()));
        final VBox box = new VBox();
        box.getChildren().addAll(headline("Weekly value distribution"), bars, createMonthLabels());
        return box;
    }

    private Node createHourOfDayBars() {
        final double scaling = 1.0 / getMaximumMapValue(this.data.hour);
        GridPane bars = createBarGrid(IntStream.range(0, 24).boxed()
                .map(i -> {
                    final double value = Math.max(0, Math.min(1, Optional.ofNullable(this.data.hour.get(i)).orElse(0.0)));
                    // The end hour wraps, so bar 23 reads 23:00 and 0:00.
                    return createPercentageBar(null, value * scaling, "Values are within " + i + ":00" + " and " + ((i + 1) % 24) + ":00 with " + StringHelpers.toPercentage(value) + " probability");
                }).collect(Collectors.toList()));
        final VBox box = new VBox();
        box.getChildren().addAll(headline("Hourly value distribution"), bars, createHourOfDayLabels());
        return box;
    }

    private Node headline(String title) {
        final Label label =  new Label();
        label.setText(title);
        label.setStyle("-fx-font-size:1em; -fx-font-weight:bold;");
        return label;
    }

    private Node createLabel(String text) {
        final Label label =  new Label();
        label.setText(text);
        label.setStyle("-fx-font-size:0.9em; -fx-font-weight:bold;");
        label.setTextFill(Color.web("#888888"));
        return label;
    }

    /**
     * Five 20% columns; the outer labels align outward and 12:00 is centred, placing them only
     * roughly over the 24 bars.
     */
    private GridPane createHourOfDayLabels() {
        GridPane labels = new GridPane();
        labels.add(createLabel("0:00"), 0, 0);
        labels.add(createLabel("6:00"), 1, 0);
        labels.add(createLabel("12:00"), 2, 0);
        labels.add(createLabel("18:00"), 3, 0);
        labels.add(createLabel("23:00"), 4, 0);

        final List<HPos> alignments = Lists.newArrayList(HPos.LEFT, HPos.LEFT, HPos.CENTER, HPos.RIGHT, HPos.RIGHT);
        for(int i=0;i<5;i++) {
            final ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(20);
            constraint.setHalignment(alignments.get(i));
            labels.getColumnConstraints().add(constraint);
        }
        return labels;
    }

    /**
     * Headline, bars and the labels node are stacked like the other rows.
     */
    private Node createDayOfWeekBarsWithLabels() {
        return stackVertically(headline("Daily value distribution"), createDayOfWeekBars(), createDayOfWeekLabels());
    }

    private Node createDayOfWeekLabels() {
        return new HBox();
    }

    private Node createDayOfWeekBars() {
        final double scaling = 1.0 / getMaximumMapValue(this.data.dayOfWeek);
        // ImmutableMap keeps insertion order, so Sunday is drawn first while keys still follow
        // Data's Monday = 0 indexing; each bar is labelled with the first letter of its name.
        ImmutableMap<Integer, String> labels = ImmutableMap.<Integer, String>builder()
            .put(6, "Sundays")
            .put(0, "Mondays")
            .put(1, "Tuesdays")
            .put(2, "Wednesdays")
            .put(3, "Thursdays")
            .put(4, "Fridays")
            .put(5, "Saturdays")
            .build();
        return createBarGrid(labels.entrySet().stream()
            .map(e -> {
                final double value = Math.max(0, Math.min(1, Optional.ofNullable(this.data.dayOfWeek.get(e.getKey())).orElse(0.0)));
                return createPercentageBar(e.getValue().substring(0, 1), value * scaling, "Values are on " + e.getValue() + " with " + StringHelpers.toPercentage(value) + " probability");
            }).collect(Collectors.toList()));
    }

    private GridPane createBarGrid(List<Node> bars) {
        final GridPane box =  new GridPane();
        // The gap is 50 / n by integer division with a minimum of 1: 7 bars get 7, 12 get 4, 24
        // get 2 and 52 get 1.
        box.setHgap(Math.max(1, 50 / bars.size()));
        for(int i=0;i<bars.size();i++) {
            box.add(bars.get(i), i, 0);
        }
        // One constraint per child, each 100 / n percent wide, for example 8.33% for 12 bars, all
        // centred.
        box.getChildren().forEach(node -> {
            final ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(100.0 / box.getChildren().size());
            constraint.setHalignment(HPos.CENTER);
            box.getColumnConstraints().add(constraint);
        });
        return box;
    }

    /**
     * Returns a VBox holding the nodes in the given order.
     */
    private Region stackVertically(Node... nodes) {
        final VBox box = new VBox();
        box.getChildren().addAll(nodes);
        return box;
    }

    private Region stackHorizontally(Node... nodes) {
        final HBox box = new HBox();
        box.getChildren().addAll(nodes);
        return box;
    }

    private Node createHorizontalSpacer(double width) {
        final HBox box = new HBox();
        box.setMinWidth(width);
        box.setMaxWidth(width);
        return box;
    }

    /**
     * Min and max height are equal, so the spacer keeps exactly this height.
     */
    private Node createVerticalSpacer(double height) {
        final HBox box = new HBox();
        box.setMinHeight(height);
        box.setMaxHeight(height);
        return box;
    }

    /**
     * The bar is a full-height coloured box with a grey rectangle covering the top fraction 1 -
     * value; for value 0.25 the grey part is 40 * 0.75 = 30 logical pixels, leaving the bottom
     * quarter coloured.
     */
    private Node createPercentageBar(String labelText, double value, String tooltip) {
        final VBox box = new VBox();
        box.setBackground(new Background(new BackgroundFill(DEFAULT_BAR_COLOR, CornerRadii.EMPTY, Insets.EMPTY)));
        box.setMinWidth(SwtUtils.logical2PhysicalX(3));
        // Sizes are given in logical units and passed through SwtUtils.logical2PhysicalX and
        // logical2PhysicalY.
        box.setMinHeight(SwtUtils.logical2PhysicalY(40));

        final Rectangle up = new Rectangle();
        // The cast truncates, so the grey height is rounded down to a whole logical pixel before
        // conversion.
        up.setHeight(SwtUtils.logical2PhysicalY((int) (40 * (1.0 - value))));
        up.setFill(DISABLED_BAR_COLOR);
        // Binding keeps the grey cover exactly as wide as the bar as columns resize.
        up.widthProperty().bind(box.widthProperty());
        box.getChildren().add(up);

        box.setAlignment(Pos.BASELINE_CENTER);

        if(tooltip != null) {
            box.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
                Bounds b = box.getLayoutBounds();
                // Anchors the tooltip 50 pixels above the bar's top centre, converted to screen
                // coordinates.
                Point2D p =  new Point2D(b.getMinX() + b.getWidth() / 2, b.getMinY() - 50);
                p = box.localToScreen(p);
                FxTooltipController.getInstance().showTooltip(box, tooltip, p.getX(), p.getY());
            });
        }

        // An outer box holds the bar and, when present, its label beneath it.
        final VBox labelBox = new VBox();
        labelBox.getChildren().add(box);

        // A label row is added only for non-empty text; the hour, week and month bars pass null
        // and get none.
        if(StringHelpers.nullToEmpty(labelText).length() > 0) {
            final GridPane label = new GridPane();
            label.add(createLabel(labelText), 0, 0);
            final ColumnConstraints constraint = new ColumnConstraints();
            constraint.setPercentWidth(100.0);
            constraint.setHalignment(HPos.CENTER);
            label.getColumnConstraints().add(constraint);
            labelBox.getChildren().add(label);
        }
        return labelBox;
    }
}
