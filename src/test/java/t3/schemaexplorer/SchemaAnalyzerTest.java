/*
 * Runs SchemaAnalyzer against an in-process MongoStandIn server, which is loaded once with ten
 * documents, each carrying n, a marker field "f<n>" and a sub-document. Helpers run an analysis
 * and read back from the result tree either the order of the marker fields or the histogram of n.
 * This shows which documents each limit mode read and in what order. Other tests cover error and
 * aborted results, a round trip through a saved file, and a refining analysis that takes over
 * comments. The shared connection is opened in start and closed in stop.
 */
package t3.schemaexplorer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.FieldType;

/** The engine's limit modes, errors, and saving and reading results. */
class SchemaAnalyzerTest {

    @TempDir
    static Path dir;
    static MongoStandIn server;
    static Connection conn;

    @BeforeAll
    static void start() throws Exception {
        // The property must be set before the ConnectionManager below is created, so that the
        // manager uses the temporary directory.
        System.setProperty(ConnectionManager.HOME_PROPERTY, dir.toString());
        server = MongoStandIn.start(0);
        List<Document> docs = new ArrayList<>();
        // Odd n give sub.a the Int32 5 and even n give the string "even", so sub.a has two types,
        // each in half of the documents; the comment test relies on this.
        for (int n = 1; n <= 10; n++) // "f<n>" shows in which order the documents were analysed
            docs.add(new Document("n", n).append("f" + n, true).append("sub", new Document("a", n % 2 == 0 ? "even" : 5)));
        server.load("db", "numbers", docs);
        conn = new ConnectionManager().connect(server.getConnectionString());
    }

    @AfterAll
    static void stop() {
        conn.close();
        server.stop();
    }

    /**
     * Every test run goes through here with no earlier result to refine and a progress callback
     * that ignores its arguments.
     */
    static AnalysisResult analyze(String query, String sort, AnalysisLimit limit, int n) {
        return new SchemaAnalyzer(conn, "db", "numbers", query, sort, limit, n, true, Optional.empty()).run((c, t) -> {});
    }

    /** The top-level fields "f<n>" in the order first found. */
    static List<String> order(AnalysisResult result) {
        // Fields appear in the order they were first seen, so the "f" prefix filter gives the
        // order in which documents were read; "n" and "sub" are filtered out.
        return result.topLevelDoc.getObjectInstance().getFields().stream().map(FieldNode::getName)
                .filter(name -> name.startsWith("f")).collect(Collectors.toList());
    }

    static InstanceWithHistogramSummary histogramOfN(AnalysisResult result) {
        // Assumes "n" was found and that its first instance's first summary is a histogram
        // summary; get() or the cast throws otherwise.
        FieldNode n = result.topLevelDoc.getObjectInstance().getFields().stream().filter(f -> f.getName().equals("n")).findFirst().get();
        return (InstanceWithHistogramSummary) n.getInstances().get(0).getSummaries().get(0);
    }

    @Test
    void limitModesReadTheRightDocuments() {
        // FIRST_DOCS sorted by n descending reads n = 10, 9, 8 in that order, while getTotalDocs
        // still counts all ten documents.
        AnalysisResult first = analyze("", "{n: -1}", AnalysisLimit.FIRST_DOCS, 3);
        assertEquals(List.of("f10", "f9", "f8"), order(first));
        assertEquals(10, first.getTotalDocs());

        // LAST_DOCS under the descending sort takes the last three, n = 3, 2, 1, and analyses them
        // in the sort's order; the queries "{}" and "" are both accepted.
        AnalysisResult last = analyze("{}", "{n: -1}", AnalysisLimit.LAST_DOCS, 3);
        assertEquals(List.of("f3", "f2", "f1"), order(last));
        // With no sort, the last two in natural order are n = 9 and n = 10, read in that order.
        assertEquals(List.of("f9", "f10"), order(analyze("", "", AnalysisLimit.LAST_DOCS, 2))); // natural order

        // Four of the six documents with n > 4 are drawn, and which four varies, so only the count
        // and a histogram minimum above 4 are checked.
        AnalysisResult random = analyze("{n: {$gt: 4}}", "", AnalysisLimit.RANDOM_DOCS, 4);
        assertEquals(4, random.getNumDocsAnalyzed());
        assertTrue(histogramOfN(random).getMinValue() > 4);

        // Reads n = 1 to 5 in ascending order with a count of 0. The query base is kept parsed and
        // serialises back as JSON with quoted keys.
        AnalysisResult all = analyze("{n: {$lte: 5}}", "{n: 1}", AnalysisLimit.ALL_DOCS, 0);
        assertEquals(List.of("f1", "f2", "f3", "f4", "f5"), order(all));
        assertEquals(5, histogramOfN(all).getMaxValue());
        assertEquals("{\"n\": {\"$lte\": 5}}", all.getQueryBase().toJson());
        assertFalse(all.isError() || all.isAborted());
    }

    @Test
    void anInvalidQueryGivesAnErrorResult() {
        // "{n: " is cut off; the run still returns a result marked as an error, with no documents
        // read and a top-level object instance present.
        AnalysisResult result = analyze("{n: ", "", AnalysisLimit.ALL_DOCS, 0);
        assertTrue(result.isError());
        assertTrue(result.getErrorMessage().contains("query is not valid JSON"), result.getErrorMessage());
        assertEquals(0, result.getNumDocsAnalyzed());
        assertNotNull(result.topLevelDoc.getObjectInstance());
    }

    @Test
    void anInterruptWhileCountingAbortsTheRun() {
        conn.getCurrentUser(); // known before any run, as the tab's info bar asks for it
        // The interrupt flag is set on the thread that calls run, so the run sees it and reports
        // itself aborted with no documents analysed.
        Thread.currentThread().interrupt();
        AnalysisResult result = analyze("", "", AnalysisLimit.ALL_DOCS, 0);
        // Clears the flag so that it does not carry over into later tests running on this thread.
        Thread.interrupted();
        assertTrue(result.isAborted());
        assertEquals(0, result.getNumDocsAnalyzed());
    }

    @Test
    void aSavedResultReadsBackWithTreeNumbersAndComments() throws Exception {
        // n > 2 matches 8 of the 10 documents, n = 3 to 10; sub.a is the Int32 5 for 3, 5, 7 and 9
        // and "even" for the rest, so each type has probability 0.5.
        AnalysisResult result = analyze("{n: {$gt: 2}}", "", AnalysisLimit.ALL_DOCS, 0);
        FieldNode sub = result.topLevelDoc.getObjectInstance().getFields().stream().filter(f -> f.getName().equals("sub")).findFirst().get();
        // sub's object has only the field a, so index 0 is that field.
        FieldNode a = sub.getObjectInstance().getFields().get(0);
        a.setPlaintextComments("either");
        a.getInstances().stream().filter(i -> i.getType() == FieldType.INT32).findFirst().get().setPlaintextComments("odd ones");
        String file = dir.resolve("r.3tse").toString();
        result.saveToFile(file);

        AnalysisResult read = AnalysisResult.readFromFile(file);
        assertEquals(describe(result.topLevelDoc), describe(read.topLevelDoc));
        // describe writes an instance as path:type#typeProbability/summaryCount#comment, so this
        // checks that the Int32 instance of sub.a kept probability 0.5, one summary and its
        // comment after the file was read back.
        assertTrue(describe(read.topLevelDoc).contains("sub.a:Int32#0.5/1#odd ones"));
        // 8 documents analysed out of 10 in total, together with the names, the query and the end
        // timestamp, must survive the file.
        assertEquals(List.of(8L, 10L, "db", "numbers", "{\"n\": {\"$gt\": 2}}", result.getFormattedEndTimestamp()),
                List.of(read.getNumDocsAnalyzed(), read.getTotalDocs(), read.getDatabase(), read.getCollection(),
                        read.getQueryBase().toJson(), read.getFormattedEndTimestamp()));

        // a new analysis refining the read report takes over its comments by path and type
        AnalysisResult refined = new SchemaAnalyzer(conn, "db", "numbers", "", "", AnalysisLimit.ALL_DOCS, 0, true,
                Optional.of(read)).run((c, t) -> {});
        String tree = describe(refined.topLevelDoc);
        // Over all ten documents sub.a is still in every sub (1.0) and Int32 still covers five of
        // ten values (0.5); both comments reappear even though the counts were computed again.
        assertTrue(tree.contains("sub.a#1.0#either") && tree.contains("sub.a:Int32#0.5/1#odd ones"), tree);
    }

    /** Each node's path, type, counts, probabilities and comment, one a line. */
    static String describe(AnalysisNode node) {
        // A field gives path#count/containingDocuments#globalProbability; an instance gives
        // parentPath:type#typeProbability/summaryCount.
        String line = node instanceof FieldNode f
                ? f.getGlobalName() + "#" + f.getCount() + "/" + f.getNumberContainingDocuments() + "#" + f.getGlobalProbability()
                : ((InstanceNode) node).getParentField().getGlobalName() + ":" + node + "#" + ((InstanceNode) node).getTypeProbability()
                        + "/" + ((InstanceNode) node).getSummaries().size();
        // Every field except the top-level document gets an extra line in front with its
        // in-document probability and comment, so it spans two lines; instances and the top-level
        // document append the comment to their own line.
        if (node instanceof FieldNode f && !f.isTopLevelDocument())
            line = f.getGlobalName() + "#" + f.getInDocumentProbability() + "#" + node.getPlaintextComments() + "\n" + line;
        else
            line += "#" + node.getPlaintextComments();
        StringBuilder text = new StringBuilder(line + "\n");
        // Recursion is depth-first in child order, so comparing two describe strings compares both
        // the tree's content and its order.
        node.getChildNodes().forEach(child -> text.append(describe(child)));
        return text.toString();
    }

    @Test
    void aFileThatIsNoResultGivesIllegalArgumentException() throws Exception {
        // A text file must be refused with a message saying it is no result, and a missing file
        // must also give IllegalArgumentException.
        Path text = Files.writeString(dir.resolve("notes.3tse"), "just some text");
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> AnalysisResult.readFromFile(text.toString()));
        assertTrue(ex.getMessage().contains("not a schema analysis result"));
        assertThrows(IllegalArgumentException.class, () -> AnalysisResult.readFromFile(dir.resolve("missing.3tse").toString()));
    }
}
