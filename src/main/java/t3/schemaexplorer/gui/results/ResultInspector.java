/*
 * Builds an SWT panel with a breadcrumb bar above three tabs: JavaFX charts in a scrolled canvas,
 * a two-column statistics table, and a plain-text comments editor. updateResults stores the
 * analysis result and shows its top-level document. updateNode, also reached when the owner reacts
 * to breadcrumb clicks, sets currentNode, refills the comments editor and clears the charts. It
 * then branches on FieldNode or InstanceNode to add a heading, a type-distribution chart and
 * per-summary value charts, move the breadcrumbs, and rebuild the statistics table. The statistics
 * text comes from ResultStatisticsBuilder subclasses that differ only in where each entry goes:
 * SWT labels, a JavaFX grid, or a clipboard string.
 */
package t3.schemaexplorer.gui.results;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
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

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.NumericGroupInstance;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.schemaexplorer.data.ValueStatistics;
import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceNodeSummaryVisitor;
import t3.schemaexplorer.data.summaries.InstanceWithBinarySummary;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithDateSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithTopValuesSummary;
import t3.schemaexplorer.gui.ValueQuery;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.docsview.TypeIconProvider;
import t3.utils.document.BinaryTypeId;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorSource;
import t3.utils.gui.ImageSource;
import t3.utils.gui.javafx.javafx.FxAutoExpandingVerticalBox;
import t3.utils.gui.javafx.javafx.FxChartBuilder;
import t3.utils.gui.javafx.javafx.FxChartEntry;
import t3.utils.gui.javafx.javafx.FxChartSeries;
import t3.utils.gui.javafx.javafx.FxTooltipController;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Provides a stack of widgets that present statistical information about a selected
 * {@link FieldNode} or {@link InstanceNode}.
 *
 */
public class ResultInspector
{   
    /**
     * Root composite with a one-column grid, so the breadcrumb bar sits above the tab folder in
     * creation order.
     */
    private final Composite surface;
    /**
     * Rebuilt from each shown node's path; its selection events are forwarded to the owner's
     * Listener.selectItem.
     */
    private final AnalysisBreadcrumbModel breadcrumbModel = new AnalysisBreadcrumbModel();
    private final TabFolder tabFolder;  //TODO: Keep and restore tab states when switching top-level objects
    /**
     * JavaFX box in the Charts tab; updateNode clears it, and the heading and charts are then
     * appended in order.
     */
    private FxAutoExpandingVerticalBox chartContainer;
    /**
     * Two-column SWT grid in the Statistics tab; each new ResultStatisticsTableContent disposes
     * its children before adding rows.
     */
    private Composite statisticsTable;
    private Text commentsEditor;
    private AnalysisResult analysisResult;
    /**
     * Node whose comments the editor shows and writes to; copyStatisticsToClipboard also reads it,
     * and editComments can set it without rebuilding the charts.
     */
    private AnalysisNode currentNode;
    private Listener listener;
    private final TabItem commentsTab;
    /**
     * Cached fonts, shared by all instances; the first font passed to deriveHeadlineFont or
     * deriveEntryFont decides them, and later calls return the cached value.
     */
    private static Font statisticsKeyFont;
    private static Font statisticsValueFont;

    /**
     * Converted to physical pixels once at class load; used both as minimum size and as maximum
     * height of most charts.
     */
    private static final double MIN_CHART_WIDTH = SwtUtils.logical2PhysicalX(300);
    private static final double MIN_CHART_HEIGHT = SwtUtils.logical2PhysicalY(400);

    /**
     * Shortens names and paths to 30 characters through StringHelpers.cutOff for headings and
     * breadcrumb tooltips.
     */
    public static String toShortString(String longString) {
        return StringHelpers.cutOff(longString, 30);
    }

    /**
     * The breadcrumbs are created before the tab folder so they take the first grid row; the tabs
     * appear as Charts, Statistics, Comments.
     */
    public ResultInspector(Composite parent, int style, Listener listener)
    {
        this.listener = listener;
        this.surface = new Composite(parent, style);
        surface.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());
        
        initializeBreadcrumbs(listener);

        tabFolder = new TabFolder(surface, SWT.NONE);
        tabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());

        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText("Charts");
        initializeChartArea(tabItem);
        
        tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText("Statistics");
        initializeStatistics(tabItem);

        commentsTab = new TabItem(tabFolder, SWT.NONE);
        commentsTab.setText("Comments");
        initializeComments(commentsTab);
    }

    /**
     * Every edit in the editor writes the text back to currentNode and reports it through
     * listener.updateComment; the null check covers changes made before any node is shown.
     */
    private void initializeComments(TabItem tabItem) {
        commentsEditor = new Text(tabItem.getParent(), SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
        tabItem.setControl(commentsEditor);
        commentsEditor.addModifyListener(x -> {
            if (currentNode == null) { return; }

            currentNode.setPlaintextComments(commentsEditor.getText());
            listener.updateComment(currentNode);
        });

        // Moves keyboard focus into the editor whenever the Comments tab becomes the folder's
        // selection.
        tabItem.getParent().addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (Arrays.stream(tabFolder.getSelection()).anyMatch(x -> x == tabItem)) {
                    commentsEditor.setFocus();
                }
            }
        });
    }

    private void initializeChartArea(TabItem tabItem) {
        chartContainer = initializeScrollableFxArea(tabItem, true, true);
    }

    /**
     * Creates a ScrolledComposite holding a JavaFX canvas whose scene root is a white,
     * top-centred, width-filling vertical box, and makes it the tab's control.
     */
    private static FxAutoExpandingVerticalBox initializeScrollableFxArea(TabItem tabItem, boolean hScrollBar, boolean vScrollBar) {
        AtomicReference<Consumer<Point>> resizeHandler = new AtomicReference<>();
        // Scroll bars are added only for the flags that are true; computeSize hands each computed
        // size to the handler in resizeHandler when one is set.
        ScrolledComposite scrollable = new ScrolledComposite(tabItem.getParent(), (hScrollBar ? SWT.H_SCROLL : 0) | (vScrollBar ? SWT.V_SCROLL : 0) ) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                Point size = super.computeSize(wHint, hHint, changed);
                if (resizeHandler.get() != null) {
                    resizeHandler.get().accept(size);
                }
                return size;
            }
        };

        JavaFxCanvas fxCanvas = new JavaFxCanvas(scrollable, SWT.NONE);
        FxAutoExpandingVerticalBox container = new FxAutoExpandingVerticalBox();
        container.setFillWidth(true);
        container.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        container.setAlignment(Pos.TOP_CENTER);
        // Keeps the scroll area's minimum height 20 logical pixels above the box height, so charts
        // taller than the viewport scroll; a 800-pixel box gives a minimum of 800 plus the
        // converted 20.
        container.heightProperty().addListener((observable, oldValue, newValue) ->
                scrollable.setMinHeight(newValue.intValue() + SwtUtils.logical2PhysicalY(20)));
        Scene scene = new Scene(container.getNode());
        fxCanvas.setScene(scene);

        // A minimum width of 300 logical pixels makes a narrow view scroll horizontally instead of
        // squeezing the charts.
        scrollable.setMinWidth((int)MIN_CHART_WIDTH);
        scrollable.setExpandHorizontal(true);
        scrollable.setExpandVertical(true);
        scrollable.setContent(fxCanvas);
        tabItem.setControl(scrollable);
        return container;
    }

    /**
     * Adds the breadcrumb bar in the top row, filling the width without growing vertically.
     */
    private void initializeBreadcrumbs(Listener listener)
    {
        BreadCrumbBar breadcrumbs = new BreadCrumbBar(surface, SWT.NONE, breadcrumbModel);
        breadcrumbs.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,false).create());
        
        breadcrumbModel.addListener(new BreadCrumbBar.Listener(){
            @Override public void onItemSelected() {
                if (listener != null) {
                    // Each crumb carries its AnalysisNode as user data, set in
                    // AnalysisBreadcrumbModel.update; selectItem stores the item before firing
                    // this event, so the selected item is present here.
                    listener.selectItem((AnalysisNode)breadcrumbModel.getSelectedItem().get().getUserData());
                }
            }
            
            @Override public void onItemHovered() {}
        });
    }
    
    /**
     * The result must be stored first, because updateNode passes it on to the field statistics.
     */
    public void updateResults(AnalysisResult analysisResult) {
        this.analysisResult = analysisResult;
        updateNode(analysisResult.topLevelDoc);
    }

    /**
     * Switches to the Comments tab for the given node without rebuilding charts, breadcrumbs or
     * statistics, so those keep showing the earlier node.
     */
    public void editComments(AnalysisNode node) {
        this.currentNode = node;
        commentsEditor.setText(node.getPlaintextComments());
        tabFolder.setSelection(commentsTab);
        // Focus is requested later on the UI thread so it follows the tab switch; the disposed
        // check skips it when the editor has been closed meanwhile.
        Display.getDefault().asyncExec(() -> {
            if (!commentsEditor.isDisposed()) {
                commentsEditor.setFocus();
            }
        });

        surface.layout(true, true);
    }

    /**
     * Updates the Result Inspector view with the given selection
     * @param node
     */
    public void updateNode(AnalysisNode node)
    {
        // currentNode is assigned before setText so the editor's modify listener writes to the
        // node being shown; nodes of other kinds leave the charts empty and the breadcrumbs and
        // statistics unchanged.
        this.currentNode = node;
        commentsEditor.setText(node.getPlaintextComments());
        chartContainer.clear();
        if (node instanceof FieldNode)
        {
            updateForField((FieldNode) node, analysisResult);
        }
        else if (node instanceof InstanceNode)
        {
            updateForInstance((InstanceNode) node);
        }
        surface.layout(true, true);
    }
    
    /**
     * Charts for a field: heading, type distribution, and value charts only when the field has
     * exactly one instance, meaning a single type; with several types the user picks an instance
     * to see values.
     */
    private void updateForField(FieldNode fieldNode, AnalysisResult analysisResult) {
        createChartAreaHeading(fieldNode, fieldNode);
        createTypeDistributionChart(fieldNode).ifPresent(this::addToChartsWithSeparator);

        if (fieldNode.getInstances().size() == 1) {
            createChartsForValue(fieldNode.getInstances().stream().findFirst().get(), this::addToChartsWithSeparator);
        }

        // Constructing ResultStatisticsTableContent disposes the old rows before the field summary
        // fills the table again.
        breadcrumbModel.update(fieldNode);
        new ResultStatisticsTableContent().summarizeFieldNode(fieldNode, analysisResult);
    }

    /**
     * Updates the Result Inspector view with an {@link InstanceNode}
     * @param instanceNode
     */
    private void updateForInstance(InstanceNode instanceNode)
    {
        // Without a parent field the method returns after the charts were cleared, so the Charts
        // tab stays empty and the breadcrumbs and statistics keep the earlier node.
        FieldNode fieldNode = instanceNode.getParentField();
        if ( fieldNode == null ) {
            return;
        }

        createChartAreaHeading(instanceNode, fieldNode);
        createTypeDistributionChart(instanceNode).ifPresent(this::addToChartsWithSeparator);
        createChartsForValue(instanceNode, this::addToChartsWithSeparator);

        breadcrumbModel.update(instanceNode);

        // Element-type summaries of arrays get the array-element statistics; other instances get
        // the regular instance statistics.
        if (instanceNode.isElementTypeSummary()) {
            new ResultStatisticsTableContent().summarizeArrayElement(instanceNode, fieldNode);
        } else {
            new ResultStatisticsTableContent().summarizeInstance(instanceNode, fieldNode);
        }
    }

    /**
     * Heading title, for example "Inspecting field 'age' of type 'Int32'" for an Int32 instance;
     * MULTIPLE is spelled out as the three numeric types, and a FieldNode gets no type part.
     */
    private void createChartAreaHeading(AnalysisNode analysisNode, FieldNode fieldNode) {
        //--- Show field name and type
        String title = "Inspecting field '" + toShortString(fieldNode.getName()) + "'";
        if (analysisNode instanceof InstanceNode) {
            FieldType type = ((InstanceNode) analysisNode).getType();
            title += " of type '" + (type == FieldType.MULTIPLE ? "Int32, Int64 or Double" : type.toString()) + "'";
        }
        chartContainer.addWrapped(wrapWithPadding(new Insets(SwtUtils.logical2PhysicalY(20)), createCenteredLabel(Optional.empty(), title, "-fx-font-size:1.7em;")));
    }

    /**
     * Puts a centred separator, 1000 logical pixels wide, before each region, so every chart below
     * the heading is divided from the one above.
     */
    private void addToChartsWithSeparator(Region region) {
        Separator separator = new Separator();
        separator.setHalignment(HPos.CENTER);
        separator.setPrefWidth(SwtUtils.logical2PhysicalX(1000));
        chartContainer.add(separator);
        chartContainer.add(region);
    }

    /**
     * Visits the instance's summaries; each summary kind present adds one chart through
     * addComponent, and absent kinds add nothing.
     */
    private void createChartsForValue( InstanceNode instance, Consumer<Region> addComponent ) {
        instance.visitSummaries(new InstanceNodeSummaryVisitor() {
            @Override
            public void visit(InstanceWithTopValuesSummary behaviour) {
                List<Map.Entry<String,Double>> topCounts = behaviour.getTopValues().stream().collect(Collectors.toList());
                // Empty top-value lists add no chart; shorter lists are padded with blank keys and
                // zero counts up to 10 rows, so 3 values give 7 blank bars and the chart keeps a
                // fixed row count.
                if (topCounts.isEmpty()) { return; }
                while(topCounts.size() < 10) { topCounts.add(new AbstractMap.SimpleEntry<>("", 0.0)); }

                // Counts become fractions of the recorded values for the percentage scale: 250 of
                // 1000 recorded values shows as 25%.
                FxChartSeries series = FxChartSeries.withMapEntries(topCounts.stream().map(e -> new AbstractMap.SimpleEntry<>
                        (e.getKey(), e.getValue() / behaviour.getRecordedValueCount())).collect(Collectors.toList()));
                // Clicking a bar asks the owner to show the values equal to that bar's key.
                Region strCounts = alertLossyChart(behaviour.getTitle(), instance, new FxChartBuilder().addSeries(series)
                        .onClick(chartEntry -> listener.showSelectedValues(instance, ValueQuery.withExactValue(chartEntry.getKey())))
                        .withMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT).withMaxHeight(MIN_CHART_HEIGHT)
                        .withCustomTooltips((key, value) -> String.format(behaviour.getTooltipTemplate(), key, value))
                        .showValueLabels().showKeyLabels().withPercentageScale().createHorizontalBarChart());
                addComponent.accept(strCounts);
            }

            @Override public void visit(InstanceWithHistogramSummary behaviour) {
                Optional<List<ValueStatistics.HistogramEntry>> histogram = behaviour.getHistogram();
                // No histogram means no chart for this summary.
                if (histogram.isEmpty()) { return; }

                // Entries are keyed by the HistogramEntry itself so clicks and tooltips can read
                // its bounds; the key mapper supplies the data point as the label.
                Region chart = new FxChartBuilder()
                        .addSeries(FxChartSeries.withCustomEntries(histogram.get().stream().map(entry ->
                                new FxChartEntry(entry, entry.getBucketProbability())).collect(Collectors.toList())))
                        .withKeyMapper(key -> key.getDataPoint())
                        .onClick(chartEntry -> {
                            ValueStatistics.HistogramEntry entry = (ValueStatistics.HistogramEntry) chartEntry.getKey();
                            // Clicking a bucket selects values from its lower bound inclusive to
                            // its upper bound exclusive.
                            listener.showSelectedValues(instance, ValueQuery.withinRange(entry.lowerBoundInclusive, entry.upperBoundExclusive));
                         })
                        .withCustomTooltips((chartEntry, key, value) -> {
                            ValueStatistics.HistogramEntry entry = (ValueStatistics.HistogramEntry) chartEntry.getKey();
                            String lowerBound = StringHelpers.doubleToLossyHumanReadable(entry.lowerBoundInclusive);
                            String upperBound = StringHelpers.doubleToLossyHumanReadable(entry.upperBoundExclusive);
                            // This template takes the probability first and then the two bounds,
                            // unlike the key-then-value order of the other tooltips.
                            return String.format( behaviour.getTooltipTemplate(), value, lowerBound, upperBound);
                        })
                        .withMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT)
                        .withMaxHeight(MIN_CHART_HEIGHT).showValueLabels().showKeyLabels()
                        .keysAreNumbers()
                        .withPercentageScale().createHorizontalBarChart();
                // The histogram chart is stacked above an annotation grid from
                // ChartStatisticsTableContent, with 20 pixels of space between them.
                addComponent.accept(stackVertically(alertLossyChart(behaviour.getTitle(), instance, chart), wrapWithPadding(new Insets(20,0,0,0),
                        new ChartStatisticsTableContent().histogramAnnotations(instance, behaviour).build())));
            }

            @Override public void visit(InstanceWithBinarySummary behaviour) {
                // Each subtype's share is its count over the sum of all counts: counts 30 and 10
                // give 0.75 and 0.25; keys are turned into long descriptions from the subtype
                // byte.
                long totalCount = behaviour.getSubTypeCounts().values().stream().mapToLong(x -> x).sum();
                Region binaryCounts =  alertLossyChart(behaviour.getTitle(), instance, new FxChartBuilder().addSeries(FxChartSeries
                    .withMapEntries(behaviour.getSubTypeCounts().entrySet().stream().collect(Collectors.toMap(
                            e -> BinaryTypeId.getLongDesc((byte) (int) e.getKey()),
                            e -> (double)e.getValue() / totalCount)).entrySet()).multiplex())
                    .withPercentageScale().withMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT).
                    withMaxHeight(MIN_CHART_HEIGHT).showLegend()
                    .withCustomTooltips((key, value) -> String.format(behaviour.getTooltipTemplate(), key, value))
                    .createPieChart());
                addComponent.accept(binaryCounts);
            }

            @Override
            public void visit(InstanceWithBooleanSummary behaviour) {
                // ImmutableMap keeps insertion order, so the larger of the true and false shares
                // comes first in the pie; on a tie, true stays first.
                ImmutableSet<Map.Entry<Object,Double>> histogram = ImmutableMap.<Object, Double>of(true, behaviour.getNumTrue() / behaviour.getCount(),
                        false, behaviour.getNumFalse() / behaviour.getCount()).entrySet();
                if (behaviour.getNumTrue() < behaviour.getNumFalse()) {
                    histogram = ImmutableMap.<Object, Double>of(false, behaviour.getNumFalse() / behaviour.getCount(),
                            true, behaviour.getNumTrue() / behaviour.getCount()).entrySet();
                }
                Region chart = new FxChartBuilder().addSeries(FxChartSeries.withMapEntries(histogram).multiplex())
                        .withCustomTooltips( (key, value) -> "The value '" + key + "' occurs with " + value + " probability.")
                        .withMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT).withMaxHeight(MIN_CHART_HEIGHT).showLegend()
                        .withPercentageScale().createPieChart();
                addComponent.accept(alertLossyChart("Value distribution", instance, chart));
            }

            @Override public void visit(InstanceWithDateSummary behaviour) {
                // Fills the date compass with the sampled dates and the counts by hour, weekday,
                // month and week.
                DateCompassBuilder.Data data = new DateCompassBuilder.Data();
                data.samples = behaviour.getDateSamples();
                data.hour = behaviour.getHourOfDayCounts();
                data.dayOfWeek = behaviour.getDayOfWeekCounts();
                data.month = behaviour.getMonthCounts();
                data.weeks = behaviour.getWeekCounts();
                Region dateChart = new DateCompassBuilder(data).create();
                dateChart.setMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT);
                dateChart.setMinHeight(MIN_CHART_HEIGHT);
                addComponent.accept(alertLossyChart(behaviour.getTitle(), instance, wrapWithPadding(new Insets(SwtUtils.logical2PhysicalX(20)), dateChart)));
            }
        });
    }

    /**
     * Adds a warning icon to the title when the instance holds more than
     * InstanceNodeSummary.MAX_VALUES values; hovering it shows a tooltip about imprecision.
     */
    private static Region alertLossyChart(String chartTitle, InstanceNode instance, Region chart) {
        Optional<ImageView> warningIcon = Optional.empty();
        if (instance.getCount() > InstanceNodeSummary.MAX_VALUES) {
            ImageView img = new ImageView(TypeIconProvider.getFxImage("t3/schemaexplorer/gui/chart-imprecise-icon-32x32.png"));
            img.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
                Bounds b = img.getLayoutBounds();
                // The point 20 logical pixels right of the icon is computed in local coordinates
                // and then converted, since the tooltip controller takes screen coordinates.
                Point2D pos = new Point2D(b.getMaxX() + SwtUtils.logical2PhysicalX(20), b.getMinY());
                pos = img.localToScreen(pos);
                FxTooltipController.getInstance().showTooltip(img, "This chart was built from only 5000 individual values and thus may not be entirely accurate.", pos.getX(), pos.getY());
            });
            warningIcon = Optional.of(img);
        }

        return wrapWithTitleAndIndent(warningIcon, chartTitle, chart);
    }

    /**
     * Puts the nodes into one VBox in argument order.
     */
    private static Region stackVertically(Node... nodes) {
        VBox box = new VBox();
        Arrays.stream(nodes).forEach(box.getChildren()::add);
        return box;
    }

    /**
     * Wraps a single node in a VBox carrying the given padding.
     */
    private static Region wrapWithPadding(Insets insets, Node node) {
        VBox box = new VBox();
        box.getChildren().add(node);
        box.setPadding(insets);
        return box;
    }

    /**
     * Stacks a title row above the node, with 10 logical pixels under the title and 20 around the
     * whole box.
     */
    private static Region wrapWithTitleAndIndent(Optional<ImageView> icon, String title, Node node) {
        VBox box = new VBox();
        GridPane labelGrid = createCenteredLabel(icon, title, "-fx-font-size:1.5em;");
        labelGrid.setPadding(new Insets(0,0, SwtUtils.logical2PhysicalY(10),0));
        box.getChildren().add(labelGrid);
        box.getChildren().add(node);
        box.setPadding(new Insets(SwtUtils.logical2PhysicalX(20)));
        return box;
    }

    /**
     * Two-column grid: column 0 holds the icon or an empty HBox placeholder, so titles keep the
     * same offset either way; column 1 holds the text at 90% width.
     */
    private static GridPane createCenteredLabel( Optional<ImageView> icon, String title, String style ) {
        GridPane labelGrid = new GridPane();
        int iconSize = SwtUtils.logical2PhysicalX(32);

        javafx.scene.text.Text label = new javafx.scene.text.Text();
        label.setText(title);
        label.setStyle(style);

        if (icon.isPresent()) {
            ImageView img = icon.get();
            img.maxWidth(iconSize);
            img.maxHeight(iconSize);
            // Fit width and height scale the image to the icon size.
            img.setFitWidth(iconSize);
            img.setFitHeight(iconSize);
            labelGrid.add(icon.get(), 0, 0);
            labelGrid.add(label, 1, 0);
        } else {
            labelGrid.add(new HBox(), 0, 0);
            labelGrid.add(label, 1, 0);
        }
        {   double iconSizeInGrid = iconSize*1.2;
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setMinWidth(iconSizeInGrid);
            constraint.setHalignment(HPos.CENTER);
            labelGrid.getColumnConstraints().add(constraint);

            constraint = new ColumnConstraints();
            constraint.setPercentWidth(90);
            constraint.setHalignment(HPos.CENTER);
            labelGrid.getColumnConstraints().add(constraint);
        }
        labelGrid.setPadding(new Insets(0,0,0,0));
        return labelGrid;
    }

    /**
     * Pseudo-type for the share of parent documents lacking the field; it has its own colour in
     * getChartColorForType.
     */
    public static final String NOT_SET_TYPE = "Not set";

    /**
     * Clears chartEntries and fills it with per-type shares, returning the chart title, or empty
     * when the node kind is unsupported or no shares were found.
     */
    public static Optional<String> computeTypeDistributionForField(AnalysisNode compoundNode, List<FxChartEntry> chartEntries) {
        chartEntries.clear();
        HashMap<String, Double> reduced = new HashMap<>();
        String title;
        if (compoundNode instanceof ObjectInstanceNode) {
            computeTypeDistributionForObject(((ObjectInstanceNode) compoundNode).getFields(), reduced);
            title = "Type distribution for object instance";
        } else if (compoundNode instanceof NumericGroupInstance) {
            NumericGroupInstance numeric = ((NumericGroupInstance) compoundNode);
            // Numeric groups rescale child type probabilities by their sum: 0.3 and 0.1 become
            // 0.75 and 0.25.
            double totalProps = Arrays.stream(numeric.getChildren()).mapToDouble(x -> x.getTypeProbability()).sum();
            reduced.putAll(Arrays.stream(numeric.getChildren()).collect(Collectors.toMap(x -> x.getType().toString(), x -> x.getTypeProbability() / totalProps)));
            title = "Type distribution for numeric instance";
        } else if (compoundNode instanceof ArrayInstanceNode) {
            ArrayInstanceNode arrayNode = (ArrayInstanceNode) compoundNode;
            computeTypeDistributionForObject(arrayNode.getIndexBasedElements(), reduced);
            title = "Type distribution for array elements";
        } else if (compoundNode instanceof FieldNode) {
            FieldNode fieldNode = (FieldNode) compoundNode;

            // Is the FieldNode the top level node?
            if (fieldNode.getParentFieldNode() == null) {
                Optional<InstanceNode> root = fieldNode.getInstances().stream().findFirst();
                if (root.isEmpty()) { return Optional.empty(); }
                computeTypeDistributionForObject(((ObjectInstanceNode) root.get()).getFields(), reduced);
            } else {
                // compute adds to any existing value, so instances with the same display string
                // merge. With in-document probability 0.8 and String 0.75, Int32 0.25, the shares
                // are String 0.6 and Int32 0.2.
                fieldNode.getInstances().forEach(instance ->
                        reduced.compute(instance.getTypeDisplayString(), (type, oldValue) -> instance.getTypeProbability() *
                                fieldNode.getInDocumentProbability() + Optional.ofNullable(oldValue).orElse(0.0)));
            }
            // The missing share becomes "Not set" for nested fields present in under 100% of
            // parents; in the example above that is 0.2.
            if (fieldNode.getParentFieldNode() != null && fieldNode.getInDocumentProbability() < 1) {
                reduced.put(NOT_SET_TYPE, 1.0 - fieldNode.getInDocumentProbability());
            }
            title = "Type distribution";
        } else { return Optional.empty(); }

        // With no shares, chartEntries stays empty after the earlier clear.
        if (reduced.isEmpty()) {
            return Optional.empty();
        }

        // Sorted by share descending, ties by name descending: Int32 and Double at 0.3 each put
        // Int32 first; every entry is then coloured through configureChartEntry.
        chartEntries.addAll(reduced.entrySet().stream().sorted((a, b) -> {
            int res = Double.compare(b.getValue(), a.getValue()); //Sort by value, descending
            if (res == 0) {
                return b.getKey().compareTo(a.getKey()); //Sort by key, descending if value equal
            } else { return res; }
        }).map(ResultInspector::configureChartEntry).collect(Collectors.toList()));

        return Optional.of(title);
    }

    /**
     * More than four types give a pie chart. Up to four give one stacked bar labelled "Type",
     * fixed to the range 0 to 1 and 120 logical pixels high.
     */
    private static Optional<Region> createTypeDistributionChart(AnalysisNode compoundNode) {
        List<FxChartEntry> chartEntries = new ArrayList<>();
        Optional<String> title = computeTypeDistributionForField(compoundNode, chartEntries);
        if (title.isPresent()) {
            if (chartEntries.size() > 4) {
                return Optional.of(wrapWithTitleAndIndent(Optional.empty(), title.get(), new FxChartBuilder().addSeries(FxChartSeries
                        .withCustomEntries(chartEntries).multiplex()).withCustomTooltips( (key, value) -> "The type '" + key + "' occurs with " + value + " probability.")
                        .withPercentageScale().withMinSize(MIN_CHART_WIDTH, MIN_CHART_HEIGHT).withMaxHeight(MIN_CHART_HEIGHT).showLegend()
                        .createPieChart()));
            } else {
                //Use a stacked bar chart for four or fewer entries.  E.g. String, Object, Array
                return Optional.of(wrapWithTitleAndIndent(Optional.empty(), title.get(), new FxChartBuilder()
                        .addSeries(FxChartSeries.withCustomEntries(chartEntries).multiplex())
                        .withKeyMapper(key -> "Type")
                        .withCustomTooltips( (entry, key, value) -> "The type '" + entry.getKey() + "' occurs with " + value + " probability.")
                        .withPercentageScale().withFixedValueRange(0, 1)
                        .withMinSize(MIN_CHART_WIDTH, SwtUtils.logical2PhysicalY(120)).withMaxHeight(SwtUtils.logical2PhysicalY(120))
                        .showLegend()
                        .createStackedBarChart()));

            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Wraps a share as a chart entry, adding a colour only for type names known to
     * getChartColorForType.
     */
    private static FxChartEntry configureChartEntry(Map.Entry<String, Double> x) {
        FxChartEntry entry = new FxChartEntry(x.getKey(), x.getValue());
        getChartColorForType(x.getKey()).ifPresent(entry::setColor);
        return entry;
    }

    /**
     * Names without a case get no colour, so the chart builder's own colour applies.
     */
    private static Optional<RGB> getChartColorForType(String typeName) {
        return switch (typeName) {  //TODO: Put colors into centralized place
            case "String" -> Optional.of(new RGB(2, 62, 9));
            case "Object" -> Optional.of(new RGB(104, 201, 115));
            case NOT_SET_TYPE -> Optional.of(new RGB(175, 166, 191));
            case "Array" -> Optional.of(new RGB(5, 190, 27));
            case "Bool" -> Optional.of(new RGB(56, 91, 60));
            case "Double" -> Optional.of(new RGB(62, 56, 0));
            case "Int32" -> Optional.of(new RGB(201, 191, 99));
            case "Int64" -> Optional.of(new RGB(190, 171, 0));
            default -> Optional.empty();
        };
    }

    /**
     * Each instance adds type probability times the field's in-document probability over the sum
     * of those probabilities. Fields a (1.0, String 1.0) and b (0.5, Int32 0.6, String 0.4) give
     * total 1.5, String 0.8, Int32 0.2.
     */
    private static void computeTypeDistributionForObject(Collection<FieldNode> fields, HashMap<String, Double> reduced) {
        double totalProps = fields.stream().map(x -> x.getInDocumentProbability()).reduce(0.0, (r, v) -> r + v);
        fields.forEach(field -> {
            field.getInstances().forEach(instance -> {
                reduced.compute(instance.getTypeDisplayString(), (type, oldValue) -> (instance.getTypeProbability() *
                        field.getInDocumentProbability() / totalProps) + Optional.ofNullable(oldValue).orElse(0.0));
            });
        });
    }

    /**
     * Builds the Statistics tab: a toolbar with a copy button above a scrolled two-column table;
     * on macOS both panels are given a white background.
     */
    private void initializeStatistics(TabItem tabItem)
    {
        Composite panel = new Composite(tabItem.getParent(), SWT.NONE);
        panel.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).margins(10,10).create());
        if (OperatingSystem.isMac()) {
            panel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        }

        ToolBar toolBarStatistics = new ToolBar( panel, SWT.FLAT );
        toolBarStatistics.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,false).create());
        ToolItem tbitCopyStatistics = new ToolItem (toolBarStatistics, SWT.PUSH);
        tbitCopyStatistics.setImage( ImageSource.getImage( "/t3/utils/fc/16x16/copy.png" ) );
        tbitCopyStatistics.setToolTipText( "Copy the statistics below into clipboard" );
        tbitCopyStatistics.addSelectionListener(new SelectionAdapter(){
            @Override public void widgetSelected(SelectionEvent e) {
                copyStatisticsToClipboard();
            }
        });

        ScrolledComposite scrollable = new ScrolledComposite(panel, SWT.V_SCROLL | SWT.H_SCROLL);
        scrollable.setExpandHorizontal(true);
        scrollable.setExpandVertical(true);
        scrollable.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true,true).create());

        // Scroll content whose minimum size is reset by ResultStatisticsTableContent after each
        // added row.
        statisticsTable = new Composite(scrollable, SWT.NONE);
        statisticsTable.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(2).margins(SwtUtils.logical2PhysicalX(10),SwtUtils.logical2PhysicalY(10)).create());
        if (OperatingSystem.isMac()) {
            statisticsTable.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        }

        scrollable.setContent(statisticsTable);

        tabItem.setControl(panel);
        panel.layout();
    }

    /**
     * Builds the text from currentNode through a fresh ClipboardStatisticsWriter instead of
     * reading the labels, then places it on the JavaFX system clipboard as plain text.
     */
    private void copyStatisticsToClipboard() {
        if (currentNode == null) { return; }

        ClipboardStatisticsWriter writer = new ClipboardStatisticsWriter();

        if ( currentNode instanceof FieldNode )
        {
            writer.summarizeFieldNode((FieldNode)currentNode, analysisResult);
        }
        else if ( currentNode instanceof InstanceNode ) {
            InstanceNode instanceNode = (InstanceNode)currentNode;
            if ( instanceNode.isElementTypeSummary() ) {
                writer.summarizeArrayElement(instanceNode, instanceNode.getParentField());
            } else {
                writer.summarizeInstance(instanceNode, instanceNode.getParentField());
            }
        }

        Clipboard.getSystemClipboard().setContent(ImmutableMap.<DataFormat,Object>builder().put(DataFormat.PLAIN_TEXT, writer.plaintext.toString()).build());
    }

    /**
     * Breadcrumb model built from a node's path, keeping deeper crumbs visible when the user moves
     * up to an ancestor.
     */
    private class AnalysisBreadcrumbModel implements BreadCrumbBar.Model
    {
        private final Set<BreadCrumbBar.Listener> listeners = new HashSet<>();
        private List<BreadCrumbBar.Item> items = Collections.EMPTY_LIST;
        private BreadCrumbBar.Item selectedItem;
                
        @Override
        public List<BreadCrumbBar.Item> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getMaximumDepth() {
            // The bar is told to show at most 10 crumbs.
            return 10;
        }

        @Override
        public Optional<BreadCrumbBar.Item> getSelectedItem() {
            return Optional.ofNullable(selectedItem);
        }

        @Override
        public void selectItem(BreadCrumbBar.Item item) {
            // Reselecting the current item does not notify, so no repeated selectItem call reaches
            // the owner.
            if ( item == selectedItem ) {
                return;
            }

            selectedItem = item;
            notifyListeners(BreadCrumbBar.Listener::onItemSelected);
        }

        private void notifyListeners(Consumer<BreadCrumbBar.Listener> onNotifyListener) {
            listeners.forEach(onNotifyListener);
        }

        @Override
        public void addListener(BreadCrumbBar.Listener listener) {
            listeners.add(listener);
        }

        /**
         * Path currently shown; it can be longer than the selected node's own path.
         */
        private final List<AnalysisNode> lastPath = new ArrayList<>();

        /**
         * Rebuilds all crumbs from lastPath. Field crumbs show a name with path and probability
         * tooltips; instance crumbs show only a type icon, skipping instances of the root
         * document. Percentages use two decimals, so 0.8 shows as "80.00%".
         */
        public void update(AnalysisNode nodeObject) {
            List<AnalysisNode> path = nodeObject.getNodePath();
            NumberFormat probabilityFormatter = NumberFormat.getPercentInstance();
            List<BreadCrumbBar.Item> bar = new ArrayList<>();
            probabilityFormatter.setMinimumFractionDigits(2);
            probabilityFormatter.setMaximumFractionDigits(2);

            keepPreviousPathElementsIfCompatible(path);

            for (int i = 0; i < lastPath.size(); i++) {
                AnalysisNode analysisNode = lastPath.get(i);
                String tooltip;
                BreadCrumbBar.Item button;

                if ( analysisNode instanceof FieldNode ) {
                    FieldNode node = (FieldNode)lastPath.get(i);
                    button = new BreadCrumbBar.Item(toShortString(node.getName()));
                    if (node.isTopLevelDocument()) {
                        tooltip = "This is the root document.";
                    } else {
                        tooltip = "Path: '" + toShortString(node.getGlobalName()) + "'\n";
                        // The probability inside the parent is listed only when the parent is not
                        // the root document.
                        if ( !node.getParentFieldNode().isTopLevelDocument() ) {
                            tooltip += "Probability inside parent '" + toShortString(node.getParentFieldNode().getName()) + "':" +
                                    probabilityFormatter.format(node.getInDocumentProbability()) + "\n";
                        }
                        tooltip += "Global Probability: " + probabilityFormatter.format(node.getGlobalProbability()) + "\n";
                    }
                    button.setTooltip(tooltip);
                } else if ( analysisNode instanceof InstanceNode ) {
                    InstanceNode instance = (InstanceNode)analysisNode;
                    FieldNode node = instance.getParentField();
                    if (node.isTopLevelDocument()) { continue; }

                    button = new BreadCrumbBar.Item();
                    TypeIconProvider.getFxImage(instance.getType()).ifPresent(button::setIcon);
                    // An instance's global probability is its type probability times the field's
                    // global probability: 0.5 and 0.4 show as "20.00%".
                    tooltip = "Path: '" + ResultInspector.toShortString(node.getGlobalName()) + "' (" + instance.getTypeDisplayString() + ")\n" +
                            "Probability for '" + ResultInspector.toShortString(node.getName()) + "' being of type '" +
                            instance.getTypeDisplayString() + "': " + probabilityFormatter.format(instance.getTypeProbability()) + "\n" +
                            "Global Probability: " + probabilityFormatter.format(instance.getTypeProbability() * node.getGlobalProbability());
                    button.setTooltip(tooltip);
                } else { continue; }

                // The crumb for the shown node is selected by direct assignment, not selectItem,
                // so no onItemSelected event fires while rebuilding.
                if ( analysisNode == nodeObject ) {
                    selectedItem = button;
                }
                button.setUserData(analysisNode);
                bar.add(button);
            }

            // Items are replaced as a whole and listeners get onItemsChanged once per update.
            items = Collections.unmodifiableList(bar);
            notifyListeners(BreadCrumbBar.Listener::onItemsChanged);
        }

        /**
         * Keeps the old path when it is longer and the new path is its prefix by identity: old
         * [root, a, b, c] with new [root, a] stays; new [root, x] clears it and takes the new
         * path. Equal or longer paths always replace it.
         */
        private void keepPreviousPathElementsIfCompatible(List<AnalysisNode> path) {
            if (lastPath.size() > path.size()) {
                for (int i = 0; i < path.size(); i++) {
                    if (path.get(i) != lastPath.get(i)) {
                        lastPath.clear();
                        break;
                    }
                }
            }
            if (lastPath.size() <= path.size()) {
                lastPath.clear();
                lastPath.addAll(path);
            }
        }
    }

    /**
     * Bold copy of the given font, created once and cached for all later calls whatever font they
     * pass.
     */
    private static Font deriveHeadlineFont(Font font) {
        if (statisticsKeyFont != null) { return statisticsKeyFont; }

        FontData[] entries = font.getFontData();
        Arrays.stream(entries).forEach(data -> data.setStyle(SWT.BOLD));
        statisticsKeyFont = new Font( font.getDevice(), entries );
        return statisticsKeyFont;
    }

    /**
     * Normal-weight counterpart of deriveHeadlineFont, cached the same way.
     */
    private static Font deriveEntryFont(Font font) {
        if (statisticsValueFont != null) { return statisticsValueFont; }

        FontData[] entries = font.getFontData();
        Arrays.stream(entries).forEach(data -> data.setStyle(SWT.NORMAL));
        statisticsValueFont = new Font( font.getDevice(), entries );
        return statisticsValueFont;
    }

    /**
     * Callbacks to the owner: breadcrumb selection, chart clicks with a value query, and each
     * comment edit.
     */
    public interface Listener {
        void selectItem(AnalysisNode element);
        void showSelectedValues(InstanceNode element, ValueQuery query);
        void updateComment(AnalysisNode node);
    }

    /**
     * Writes "name : value" lines; nameless entries become indented dash items, one line per
     * entry.
     */
    private class ClipboardStatisticsWriter extends ResultStatisticsBuilder<ClipboardStatisticsWriter> {
        public final StringBuilder plaintext = new StringBuilder();

        @Override protected void addEntryToStatistics(String name, String value, String description) {
            if ( name != null ) {
                plaintext.append(name);
                plaintext.append(" : ");
            } else {
                value = "    - " + value;
            }
            plaintext.append(value + "\n");
        }
    }

    /**
     * Each instance starts by disposing the table's rows, so creating one and summarizing a node
     * replaces the whole table.
     */
    private class ResultStatisticsTableContent extends ResultStatisticsBuilder<ResultStatisticsTableContent> {
        private int leftColumnWidth = -1;

        public ResultStatisticsTableContent() {
            Arrays.stream(statisticsTable.getChildren()).forEach(Widget::dispose);
        }

        /**
         * Named entries add a bold key in column 1 and the value in column 2; nameless entries
         * span both columns as an indented item. The widest key plus 200 logical pixels becomes
         * the minimum scroll width.
         */
        @Override protected void addEntryToStatistics(String name, String value, String description) {
            GridData valueLayout;
            if ( name != null ) {
                Label left = new Label(statisticsTable, SWT.NONE);
                left.setText(name);
                left.setFont(deriveHeadlineFont(left.getFont()));
                left.setLayoutData(DpiGridDataFactory.swtDefaults().create());
                left.setToolTipText(description);
                left.setBackground(ColorSource.getColor(255, 255, 255));
                valueLayout = DpiGridDataFactory.fillDefaults().grab(true,false).create();
                leftColumnWidth = Math.max(leftColumnWidth, left.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            } else {
                value = "    - " + value;
                valueLayout = DpiGridDataFactory.fillDefaults().grab(true,false).span(2,1).create();
            }
            Label right = new Label(statisticsTable, SWT.WRAP);
            right.setText(value);
            right.setFont(deriveEntryFont(right.getFont()));
            right.setLayoutData(valueLayout);
            right.setToolTipText(description);
            right.setBackground(ColorSource.getColor(255, 255, 255));

            ((ScrolledComposite)statisticsTable.getParent()).setMinSize(leftColumnWidth + SwtUtils.logical2PhysicalX(200), statisticsTable.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            // The table is relaid out after every entry so the scroll area follows the new minimum
            // size.
            statisticsTable.getParent().layout();
        }
    }

    /**
     * JavaFX grid of annotations shown under the histogram: a 20-pixel spacer column, then name
     * and value columns.
     */
    private static class ChartStatisticsTableContent extends ResultStatisticsBuilder<ChartStatisticsTableContent> {
        private GridPane grid = new GridPane();
        /**
         * Starts at -1 because addEntryToStatistics increments it first, putting the first entry
         * in row 0.
         */
        private int iRow = -1;

        public ChartStatisticsTableContent()
        {
            grid.setHgap(SwtUtils.logical2PhysicalX(30));
            grid.setVgap(SwtUtils.logical2PhysicalY(5));
            grid.setMinWidth(MIN_CHART_WIDTH);
        }

        @Override protected void addEntryToStatistics(String name, String value, String description) {
            iRow++;
            grid.add(new HBox(SwtUtils.logical2PhysicalX(20)), 0, iRow);
            if (name != null) {
                javafx.scene.control.Label label = new javafx.scene.control.Label();
                label.setText(name);
                label.setStyle("-fx-font-size:1em; -fx-font-weight:bold;");
                grid.add(label, 1, iRow);

                label = new javafx.scene.control.Label();
                label.setText(value);
                label.setStyle("-fx-font-size:1em;");
                grid.add(label, 2, iRow);
            } else {
                javafx.scene.control.Label label = new javafx.scene.control.Label();
                label.setText(value);
                label.setStyle("-fx-font-size:1em;");
                grid.add(label, 1, iRow);
                // Nameless entries span the name and value columns.
                GridPane.setColumnSpan(label, 2);
            }
        }

        public Region build() {
            // Adds one entry with empty name and value, giving a blank last row before the grid is
            // returned.
            addEntryToStatistics("", "", null);
            return grid;
        }
    }
}
