package t3.schemaexplorer.gui.results;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.input.Clipboard;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.SchemaAnalyzer;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.gui.ValueQuery;
import t3.stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.javafx.javafx.FxChartEntry;

/** The inspector on a result the engine made: statistics rows, the copied text, type distributions. */
class ResultInspectorTest {

    /**
     * Static so the class-wide setup in analyze can use it before any test runs.
     */
    @TempDir
    static Path home;
    static MongoStandIn server;
    static AnalysisResult result;

    /**
     * Worked counts for opt: it is in documents 1 ('v', a String) and 2 (5, an Int32) of 4. That
     * gives 50% presence, 25% per type and 50% not set. The $numberLong value parses to a Long,
     * which is why n has an Int64 share.
     */
    @BeforeAll
    static void analyze() throws Exception {
        System.setProperty(ConnectionManager.HOME_PROPERTY, home.toString());
        server = MongoStandIn.start(0);
        server.load("db", "c", List.of(
                Document.parse("{a: {x: 1, y: 's'}, arr: [1, 'a', 'b', {k: 1}], n: 1, opt: 'v', m: {z: 1}}"),
                Document.parse("{a: {x: 2}, arr: ['c'], n: {$numberLong: '2'}, opt: 5, m: 'text'}"),
                Document.parse("{a: {x: 3.5, y: 't'}, arr: [], n: 2.5}"),
                Document.parse("{a: {x: 4}, n: 3}")));
        Connection conn = new ConnectionManager().connect(server.getConnectionString());
        result = new SchemaAnalyzer(conn, "db", "c", "", "", AnalysisLimit.ALL_DOCS, 0, true, Optional.empty()).run((c, t) -> {});
        conn.close();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Looks up a top-level field by name; a missing name ends in NoSuchElementException from
     * get().
     */
    static FieldNode field(String name) {
        return result.topLevelDoc.getObjectInstance().getFields().stream().filter(f -> f.getName().equals(name)).findFirst().get();
    }

    /** "type=share" per chart entry, in chart order, after the title. */
    static List<String> distribution(AnalysisNode node) {
        List<FxChartEntry> entries = new ArrayList<>();
        List<String> out = new ArrayList<>();
        // The title is the Optional's content and get() fails if it is empty; the entries list is
        // filled by the same call.
        out.add(ResultInspector.computeTypeDistributionForField(node, entries).get());
        // Locale.ROOT keeps '.' as the decimal sign in any default locale, and %.4f rounds, e.g.
        // 2/3 to 0.6667.
        entries.forEach(e -> out.add(e.getKey() + "=" + String.format(Locale.ROOT, "%.4f", e.getValue())));
        return out;
    }

    @Test
    void selectingAFieldFillsTheStatisticsAndCopiesThem() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            // The callbacks are left empty because this test checks only what the inspector shows
            // and copies.
            ResultInspector inspector = new ResultInspector(shell, SWT.NONE, new ResultInspector.Listener() {
                @Override public void selectItem(AnalysisNode element) {}
                @Override public void showSelectedValues(InstanceNode element, ValueQuery query) {}
                @Override public void updateComment(AnalysisNode node) {}
            });
            inspector.updateResults(result);
            inspector.updateNode(field("opt"));

            // The table is private, so reflection reaches it; renaming the field makes this throw
            // NoSuchFieldException.
            Field tableField = ResultInspector.class.getDeclaredField("statisticsTable");
            tableField.setAccessible(true);
            Composite table = (Composite) tableField.get(inspector);
            // Every child is cast to Label; the texts alternate name and value, and the type lines
            // sit in their own labels.
            List<String> rows = Arrays.stream(table.getChildren()).map(c -> ((Label) c).getText()).collect(Collectors.toList());
            assertEquals(List.of("Path Name", "opt", "Total Occurrences", "2", "Total Containing Documents", "2",
                    "Global Probability", "50.0%", "In-Document Probability", "50.0%", "Type distribution", "",
                    "    - This field does not occur with 50.00% probability.",
                    "    - The type 'String' occurs with 25.00% probability.",
                    "    - The type 'Int32' occurs with 25.00% probability."), rows);

            // the tool bar above the rows holds the copy button
            ToolBar toolBar = (ToolBar) table.getParent().getParent().getChildren()[0];
            assertEquals("Copy the statistics below into clipboard", toolBar.getItem(0).getToolTipText());
            // Fires the selection listeners directly with an empty event, the same path a click on
            // the button takes.
            toolBar.getItem(0).notifyListeners(SWT.Selection, new Event());
            // Each name and value pair becomes one "name : value" line, and every line ends in a
            // newline, the last one too.
            assertEquals("Path Name : opt\nTotal Occurrences : 2\nTotal Containing Documents : 2\n"
                    + "Global Probability : 50.0%\nIn-Document Probability : 50.0%\nType distribution : \n"
                    + "    - This field does not occur with 50.00% probability.\n"
                    + "    - The type 'String' occurs with 25.00% probability.\n"
                    + "    - The type 'Int32' occurs with 25.00% probability.\n", Clipboard.getSystemClipboard().getString());
        } finally {
            shell.dispose();
        }
    }

    /**
     * x counts in all 4 objects and y in 2, so Number gets 4/6 = 0.6667 and String gets 2/6 =
     * 0.3333.
     */
    @Test
    void typeDistributionOfAnObjectWeighsItsFieldsByPresence() {
        // x is always there (numbers, grouped), y in half of the objects
        assertEquals(List.of("Type distribution for object instance", "Number=0.6667", "String=0.3333"),
                distribution(field("a").getObjectInstance()));
    }

    /**
     * The shares are 3/5 = 0.6 for String, and 1/5 = 0.2 each for Object and Int32.
     */
    @Test
    void typeDistributionOfAnArrayIsThatOfItsElements() {
        // 5 elements in 3 arrays (one empty): 3 strings, a number and an object; ties by name, descending
        assertEquals(List.of("Type distribution for array elements", "String=0.6000", "Object=0.2000", "Int32=0.2000"),
                distribution(field("arr").getInstances().get(0)));
    }

    @Test
    void typeDistributionOfANumericGroupIsTheShareOfEachNumberType() {
        // n holds 1 and 3 (Int32), a Long 2 (Int64) and 2.5 (Double), so the shares are 2/4, 1/4
        // and 1/4.
        assertEquals(List.of("Type distribution for numeric instance", "Int32=0.5000", "Int64=0.2500", "Double=0.2500"),
                distribution(field("n").getInstances().get(0)));
    }

    @Test
    void aFieldMissingFromSomeDocumentsGetsANotSetShare() {
        // opt is absent from documents 3 and 4, so NOT_SET_TYPE takes 2/4.
        assertEquals(List.of("Type distribution", ResultInspector.NOT_SET_TYPE + "=0.5000", "String=0.2500", "Int32=0.2500"),
                distribution(field("opt")));
        // present in every document, or in every object of a parent that is not always one: no such share
        assertEquals(List.of("Type distribution", "Object=1.0000"), distribution(field("a")));
        // m is an object only in document 1, and z is its only field there, so z gets no not-set
        // share even though m is a string in document 2.
        FieldNode z = field("m").getObjectInstance().getFields().get(0);
        assertEquals(List.of("Type distribution", "Int32=1.0000"), distribution(z));
    }
}
