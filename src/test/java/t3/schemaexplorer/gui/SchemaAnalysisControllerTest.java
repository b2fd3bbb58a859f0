/*
 * Drives SchemaAnalysisController on the default Display against an in-process MongoStandIn with a
 * small "people" collection, whose four documents vary the types of address, tags and n, and a
 * large "big" collection that is slow enough to cancel. analyze builds an AnalysisTab that records
 * progress or cancels, starts the run through the controller, and pumps the event loop until the
 * tab shows a result and the controller has no running task. Tests check the numbers in the result
 * tree, the options page's validation, and that the queries built for nodes select exactly the
 * expected documents, read back through the show-documents callback.
 */
package t3.schemaexplorer.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.SchemaAnalyzer;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.NumericGroupInstance;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/** Analyses through the controller and a tab, cancelling, and the queries behind nodes. */
class SchemaAnalysisControllerTest {

    @TempDir
    static Path home;
    static MongoStandIn server;
    static Connection conn;
    static SchemaAnalysisController controller;

    @BeforeAll
    static void start() throws Exception {
        // Set before either ConnectionManager is created, so both use the temporary home.
        System.setProperty(ConnectionManager.HOME_PROPERTY, home.toString());
        server = MongoStandIn.start(0);
        // address is an object in documents 1 and 2, a string in 3 and absent in 4; tags hold 2,
        // 1, 2 and 0 elements; n is Int32 1, Int64 2, Double 2.5 and Int32 0.
        server.load("db", "people", List.of(
                Document.parse("{_id: 1, name: 'Ada', address: {city: 'Oslo', zip: '0150'}, tags: ['a', 'b'], n: 1}"),
                Document.parse("{_id: 2, name: 'Bob', address: {city: 'Rome'}, tags: ['c'], n: {$numberLong: '2'}}"),
                Document.parse("{_id: 3, name: 'Cy', address: 'unknown', tags: [{k: 1}, 'd'], n: 2.5}"),
                Document.parse("{_id: 4, name: 'Di', tags: [], n: 0}")));
        // arrays of 50 make the run last well past the first progress report, where the test cancels
        server.load("db", "big", IntStream.range(0, 20000).mapToObj(i -> new Document("a", Collections.nCopies(50, i))).collect(Collectors.toList()));
        conn = new ConnectionManager().connect(server.getConnectionString());
        // The controller gets its own manager; the analyses still run over conn, which is passed
        // to it explicitly.
        controller = new SchemaAnalysisController(new ConnectionManager());
    }

    @AfterAll
    static void stop() {
        conn.close();
        server.stop();
    }

    static FieldNode field(AnalysisNode parent, String name) {
        // Looks in the index-based elements of an array instance, the object instance of a field,
        // or an object instance; any other node fails the cast, and a missing name fails get().
        List<FieldNode> fields = parent instanceof ArrayInstanceNode a ? a.getIndexBasedElements()
                : parent instanceof FieldNode f ? f.getObjectInstance().getFields() : ((ObjectInstanceNode) parent).getFields();
        return fields.stream().filter(f -> f.getName().equals(name)).findFirst().get();
    }

    static InstanceNode instance(FieldNode field, String type) {
        // Matches by display string such as "Object", "String" or "Array".
        return field.getInstances().stream().filter(i -> i.getTypeDisplayString().equals(type)).findFirst().get();
    }

    /** Runs the analysis on a tab and waits for the result it shows. */
    static AnalysisTab analyze(Shell shell, String collection, List<String> progress, boolean cancel) {
        // The subclass records "count/target" before the normal update and, when cancel is set,
        // cancels once count is positive, so the first report of 0/0 never cancels.
        AnalysisTab tab = new AnalysisTab(shell, controller, conn, "db", collection) {
            @Override
            public void updateProgress(int count, int target) {
                progress.add(count + "/" + target);
                super.updateProgress(count, target);
                if (cancel && count > 0) // as Cancel does, once documents have been read
                    controller.cancelAnalysis(this);
            }
        };
        shell.layout(true, true);
        // The run goes on in the background while this thread returns; the loop below pumps events
        // so that its progress and result reach the tab.
        controller.startAnalysis(tab, shell, Optional.empty(), conn, "db", collection, "", "{}", AnalysisLimit.ALL_DOCS, 0, false);
        pumpUntil(() -> tab.resultPage.result != null);
        // Waiting for the task list as well keeps a finished task from being seen by the next
        // test, which asserts that the list is empty.
        pumpUntil(() -> controller.currAnalysisTasks.isEmpty());
        // readAndDispatch returns false once the queue is empty, so this drains pending events
        // without blocking.
        while (Display.getDefault().readAndDispatch()) {
            // showResult's own asyncExec must run before the shell goes
        }
        return tab;
    }

    static void pumpUntil(BooleanSupplier done) {
        Display display = Display.getDefault();
        // After 30 seconds the assertion fails the test instead of letting it hang.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            // A no-op timer every 50 ms wakes display.sleep, so done is checked again even when
            // the analysis thread posts no event.
            display.timerExec(50, () -> {});
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    @Test
    void anAnalysisThroughTheTabGivesCountsAndProbabilities() {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            List<String> progress = new ArrayList<>();
            AnalysisTab tab = analyze(shell, "people", progress, false);
            AnalysisResult result = tab.resultPage.result;
            // Progress is first reported as 0/0, before the documents are counted, and then as 4/4
            // once all four are read.
            assertEquals(List.of("0/0", "4/4"), progress);
            assertEquals("Analyzed all 4 documents (array elements included)", tab.resultPage.lblConfigurationInfo.getText());
            assertEquals(4, result.getNumDocsAnalyzed());

            FieldNode address = field(result.topLevelDoc, "address");
            FieldNode city = field(address.getObjectInstance(), "city");
            FieldNode zip = field(address.getObjectInstance(), "zip");
            // address is in 3 of 4 documents (0.75), and 2 of those 3 values are objects (2/3).
            assertEquals(0.75, address.getInDocumentProbability());
            assertEquals(2 / 3.0, instance(address, "Object").getTypeProbability());
            // city is in both address objects (1.0) and in 2 of 4 documents globally (0.5), which
            // equals 0.75 * 2/3 * 1.0; zip, in 1 of 2 objects, gives 0.75 * 2/3 * 0.5 = 0.25.
            assertEquals(List.of(1.0, 2 / 3.0, 0.5), List.of(city.getInDocumentProbability(), city.getParentMemberProbability(), city.getGlobalProbability()));
            assertEquals(0.25, zip.getGlobalProbability(), 1e-9);

            FieldNode tags = field(result.topLevelDoc, "tags");
            ArrayInstanceNode array = (ArrayInstanceNode) instance(tags, "Array");
            // "[*]" sums up all elements, and "[0]" and "[1]" go up to the longest array, which
            // has two elements.
            assertEquals(List.of("[*]", "[0]", "[1]"), array.getIndexBasedElements().stream().map(FieldNode::getName).collect(Collectors.toList()));
            // 2 + 1 + 2 + 0 = 5 elements, and 5 / 4 documents = 1.25.
            assertEquals(5, array.getTotalElements());
            assertEquals(1.25, array.getAvgElements());
            FieldNode elements = array.getElementTypeSummaries();
            // Elements occur in 3 of 4 documents, since the empty array has none; of the 5
            // elements, 4 are strings (0.8) and 1 is an object (0.2).
            assertEquals(0.75, elements.getInDocumentProbability());
            assertEquals(List.of(0.8, 0.2), List.of(instance(elements, "String").getTypeProbability(), instance(elements, "Object").getTypeProbability()));
            // Index 1 exists only in documents 1 and 3, so 2 of 4 = 0.5.
            assertEquals(0.5, field(array, "[1]").getInDocumentProbability());
            FieldNode k = field(instance(elements, "Object"), "k");
            assertEquals("tags[*].k", k.getGlobalName());
            assertEquals(List.of(1.0, 0.2), List.of(k.getInDocumentProbability(), k.getParentMemberProbability()));
            // k is in the one object element (1.0), objects are 1 of 5 elements (0.2), and
            // globally 0.75 * 0.2 * 1.0 = 0.15.
            assertEquals(0.15, k.getGlobalProbability(), 1e-9);

            // The Int32, Int64 and Double values of n are grouped into one numeric instance
            // covering all of n (1.0); Int32 holds 2 of its 4 values, 1 and 0, so 0.5.
            NumericGroupInstance n = (NumericGroupInstance) field(result.topLevelDoc, "n").getInstances().get(0);
            assertEquals(1.0, n.getTypeProbability());
            assertEquals(List.of("Int32", "Int64", "Double"), List.of(n.getChildren()).stream().map(InstanceNode::toString).collect(Collectors.toList()));
            assertEquals(0.5, n.getChildren()[0].getTypeProbability());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void cancelShowsAnAbortedPartialResult() {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            AnalysisTab tab = analyze(shell, "big", new ArrayList<>(), true);
            // "big" has 20,000 documents of 50-element arrays, and the cancel comes after the
            // first positive count, so the partial result lies strictly between 0 and 20,000.
            assertTrue(tab.resultPage.result.isAborted());
            assertTrue(tab.resultPage.result.getNumDocsAnalyzed() > 0);
            assertTrue(tab.resultPage.result.getNumDocsAnalyzed() < 20000);
            assertEquals("Partial results (array elements included)", tab.resultPage.lblConfigurationInfo.getText());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void theOptionsPageRejectsAnInvalidCountAndAppliesTheQueryOnlyWhenTicked() {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            AnalysisTab tab = new AnalysisTab(shell, controller, conn, "db", "people");
            // A new tab shows its options page at the top of its stack.
            AnalysisOptionsPage options = (AnalysisOptionsPage) tab.stack.topControl;
            List<String> errors = new ArrayList<>();
            // "abc" is not a number, "0" is not a positive count, and "2000000" exceeds the
            // maximum for Random.
            for (String count : List.of("abc", "0", "2000000")) { // Random is selected: at most 1,000,000
                options.txtLimit.setText(count);
                // Queued before the click, this runs inside the error dialog's modal loop, records
                // the dialog's title and closes it; otherwise the click would block.
                Display.getDefault().asyncExec(() -> { // runs in the error dialog's event loop
                    for (Shell dialog : shell.getShells()) {
                        errors.add(dialog.getText());
                        dialog.close();
                    }
                });
                // A synthetic Selection event stands in for the user's click on the item found by
                // its text.
                toolItem(tab, "Run analysis").notifyListeners(SWT.Selection, new Event());
                assertSame(options, tab.stack.topControl);
                // After a rejected limit the tab stays on the options page and the controller
                // starts no task.
                assertTrue(controller.currAnalysisTasks.isEmpty());
            }
            assertEquals(List.of("Invalid Limit", "Invalid Limit", "Invalid Limit"), errors);

            // a query typed while "Base analysis on specific query" is not ticked is not applied
            options.txtLimit.setText("100");
            options.txtQuery.setText("{_id: 1}");
            toolItem(tab, "Run analysis").notifyListeners(SWT.Selection, new Event());
            pumpUntil(() -> tab.resultPage.result != null);
            pumpUntil(() -> controller.currAnalysisTasks.isEmpty());
            // The untapplied query leaves the query base null, and all 4 documents are analysed
            // within the limit of 100.
            assertNull(tab.resultPage.result.getQueryBase());
            assertEquals(4, tab.resultPage.result.getNumDocsAnalyzed());
        } finally {
            shell.dispose();
        }
    }

    /**
     * Depth-first search through nested composites for a ToolBar item whose text matches exactly;
     * returns null if none is found.
     */
    static ToolItem toolItem(Control control, String text) {
        if (control instanceof ToolBar bar)
            for (ToolItem item : bar.getItems())
                if (text.equals(item.getText()))
                    return item;
        if (control instanceof Composite composite)
            for (Control child : composite.getChildren()) {
                ToolItem item = toolItem(child, text);
                if (item != null)
                    return item;
            }
        return null;
    }

    @Test
    void theQueriesBehindNodesMatchTheirDocuments() {
        // The base query drops _id 2, so every expected id list below leaves out 2.
        AnalysisResult result = new SchemaAnalyzer(conn, "db", "people", "{_id: {$ne: 2}}", "", AnalysisLimit.ALL_DOCS, 0, true,
                Optional.empty()).run((c, t) -> {});
        List<Object> ids = new ArrayList<>();
        // The callback runs the JSON the controller builds against the collection and keeps the
        // matching _ids, so each case compares actual documents.
        controller.setShowDocsCallback((res, connection, json) -> {
            ids.clear();
            conn.getClient().getDatabase("db").getCollection("people").find(BasicDBObject.parse(json)).map(d -> d.get("_id")).into(ids);
        });
        FieldNode address = field(result.topLevelDoc, "address");
        FieldNode elements = ((ArrayInstanceNode) field(result.topLevelDoc, "tags").getInstances().get(0)).getElementTypeSummaries();
        InstanceNode numbers = field(result.topLevelDoc, "n").getInstances().get(0);
        // address exists in documents 1 and 3 but is an object only in 1; elements exist in 1 and
        // 3 because 4's array is empty; the only object element is in 3.
        Object[][] cases = {
            { result.topLevelDoc, null, List.of(1, 3, 4) },
            { address, null, List.of(1, 3) },
            { instance(address, "Object"), null, List.of(1) },
            { elements, null, List.of(1, 3) },
            { instance(elements, "Object"), null, List.of(3) },
            { instance(elements, "String"), null, List.of(1, 3) },
            { numbers, null, List.of(1, 3, 4) },
            // a bar of the Int32 instance lists no Double in its range (n: 2.5 of _id 3)
            { ((NumericGroupInstance) numbers).getChildren()[0], ValueQuery.withinRange(1, 3), List.of(1) },
            // no exact value: the whole range, zero (n: 0 of _id 4) included
            { ((NumericGroupInstance) numbers).getChildren()[0], ValueQuery.withExactValue(null), List.of(1, 4) },
            { field(result.topLevelDoc, "name").getInstances().get(0), ValueQuery.withExactValue("Cy"), List.of(3) },
        };
        for (Object[] c : cases) {
            // The callback fills ids again on each call, so the assertion sees only this case's
            // documents; the message names the node and value query.
            controller.showContainingDocuments(conn, result, (AnalysisNode) c[0], Optional.ofNullable((ValueQuery) c[1]));
            assertEquals(c[2], ids, c[0] + " " + c[1]);
        }
    }
}
