package t3.schemaexplorer.documentation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.mongodb.BasicDBObject;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.gui.AnalysisResultTreeContentProvider;
import t3.schemaexplorer.gui.results.ResultStatisticsBuilder;

/**
 * Base of the documentation writers: the header of the analysed collection and the walk over the
 * result tree in tree order, with each node's rows. The subclasses only format.
 */
public abstract class DocumentationWriter {

    /** One row of a node or of the header; a title row with continuation rows has several values. */
    protected record Row(String key, List<String> values) {
        public String value() {
            return String.join("; ", values);
        }
    }

    /** A node of the tree with its depth (the top-level document is 0) and its rows. */
    protected record Entry(AnalysisNode node, int depth, String kind, String path, String types, List<Row> rows, String comment) {
        public String title() {
            return kind + " " + path + " (" + types + ")";
        }
    }

    protected final AnalysisResult result;
    protected String targetFile = "";
    private volatile boolean interrupted = false;

    public DocumentationWriter(AnalysisResult result) {
        this.result = result;
    }

    /** The file the last writeOut wrote (or was asked to write). */
    public String getTargetFile() {
        return targetFile;
    }

    /** Asks a running writeOut to stop at the next node; the file is then deleted. */
    public void cancel() {
        interrupted = true;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    /** The analysed collection: database, collection, connection, counts, query and sort. */
    protected List<Row> header() {
        List<Row> rows = new ArrayList<>();
        add(rows, "Database", result.getDatabase());
        add(rows, "Collection", result.getCollection());
        add(rows, "Connection", result.getConnectionInfo());
        add(rows, "Documents Analyzed", String.valueOf(result.getNumDocsAnalyzed()));
        add(rows, "Total Documents", result.getTotalDocs() < 0 ? "unknown" : String.valueOf(result.getTotalDocs()));
        add(rows, "Query", json(result.getQueryBase()));
        add(rows, "Sort", json(result.getSortBase()));
        add(rows, "Analyzed At", result.getFormattedEndTimestamp() + (result.isAborted() ? " (partial results)" : ""));
        return rows;
    }

    /** The document's title. */
    protected String title() {
        return "Schema of " + result.getDatabase() + "." + result.getCollection();
    }

    /**
     * Hands every node to the sink in tree order, leaving out the per-index array elements and
     * their subtrees when omitArrayElements is set. Stops when the writer is interrupted.
     */
    protected void walk(boolean omitArrayElements, Consumer<Entry> sink) {
        AnalysisResultTreeContentProvider tree = new AnalysisResultTreeContentProvider();
        for (Object root : tree.getElements(result)) {
            visit(tree, root, 0, omitArrayElements, sink);
        }
    }

    private void visit(AnalysisResultTreeContentProvider tree, Object o, int depth, boolean omit, Consumer<Entry> sink) {
        if (interrupted || !(o instanceof AnalysisNode)
                || omit && o instanceof FieldNode && ((FieldNode) o).isArrayElement() && !((FieldNode) o).isArrayElementsSummary()) {
            return;
        }
        sink.accept(entry((AnalysisNode) o, depth));
        for (Object child : tree.getChildren(o)) {
            visit(tree, child, depth + 1, omit, sink);
        }
    }

    private Entry entry(AnalysisNode node, int depth) {
        RowCollector rows = new RowCollector();
        String kind, path, types;
        if (node instanceof FieldNode) {
            FieldNode field = (FieldNode) node;
            kind = field.isTopLevelDocument() ? "Collection" : field.isArrayElementsSummary() ? "Array Elements"
                    : field.isArrayElement() ? "Array Element" : "Field";
            path = field.isTopLevelDocument() ? result.getCollection() : field.getGlobalName();
            types = field.getInstances().stream().map(InstanceNode::getTypeDisplayString).collect(Collectors.joining(", "));
            rows.summarizeFieldNode(field, result);
        } else {
            InstanceNode instance = (InstanceNode) node;
            FieldNode field = instance.getParentField();
            kind = instance.isElementTypeSummary() ? "Element Type" : "Type";
            path = field == null ? "" : field.isTopLevelDocument() ? result.getCollection() : field.getGlobalName();
            types = instance.getTypeDisplayString();
            if (field != null && instance.isElementTypeSummary()) {
                rows.summarizeArrayElement(instance, field);
            } else if (field != null) {
                rows.summarizeInstance(instance, field);
            }
        }
        String comment = node.getPlaintextComments() == null ? "" : node.getPlaintextComments().replace("\r\n", "\n");
        return new Entry(node, depth, kind, path, types, rows.rows, comment);
    }

    /** Collects the inspector's statistics rows; name and truncated path are left out (the entry has the full path). */
    private static class RowCollector extends ResultStatisticsBuilder<RowCollector> {
        final List<Row> rows = new ArrayList<>();

        @Override
        protected void addEntryToStatistics(String key, String value, String description) {
            if (key == null && !rows.isEmpty()) {
                rows.get(rows.size() - 1).values().add(value);
            } else if (!"Name".equals(key) && !"Path Name".equals(key)) {
                add(rows, key == null ? "" : key, value);
            }
        }
    }

    private static void add(List<Row> rows, String key, String value) {
        List<String> values = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            values.add(value);
        }
        rows.add(new Row(key, values));
    }

    private static String json(BasicDBObject o) {
        return o == null ? "{}" : o.toJson();
    }

    /** Control characters as escapes: "\n" as \n, "\t" as \t, others below 0x20 as \\uXXXX. */
    protected static String escapeControlChars(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\n') sb.append("\\n");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04X", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Writes the text in UTF-8 with the chosen line endings; when interrupted, deletes the file instead. */
    protected void save(String file, String text, boolean unixLineEndings) throws IOException {
        if (interrupted) {
            Files.deleteIfExists(Paths.get(file));
            return;
        }
        text = text.replace("\r\n", "\n");
        Files.write(Paths.get(file), (unixLineEndings ? text : text.replace("\n", "\r\n")).getBytes(StandardCharsets.UTF_8));
    }
}
