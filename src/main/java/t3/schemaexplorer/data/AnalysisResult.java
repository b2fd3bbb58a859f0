package t3.schemaexplorer.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bson.BsonDocument;

import com.mongodb.BasicDBObject;

import t3.schemaexplorer.AnalysisLimit;

/**
 * The result of a schema analysis: the tree of fields below topLevelDoc, and the settings and
 * numbers of the run. Saved to and read from *.3tse files (gzipped Java serialization).
 */
public class AnalysisResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The root: the documents of the collection; its Object instance holds the top-level fields. */
    public FieldNode topLevelDoc;

    private final String database;
    private final String collection;
    private final boolean omitArrayElements;
    private String connectionInfo = "";
    private String connectionInfoId = "";
    private String userName;
    private BasicDBObject queryBase;
    private BasicDBObject sortBase;
    private AnalysisLimit limit = AnalysisLimit.ALL_DOCS;
    private long totalDocs = -1;
    private String errorMessage;
    private boolean aborted;
    private long duration;
    private long endTimestamp;
    private String path = "";
    private String file = "";
    private transient long docsRecorded;

    public AnalysisResult(String database, String collection, boolean omitArrayElements) {
        this.database = database;
        this.collection = collection;
        this.omitArrayElements = omitArrayElements;
        topLevelDoc = new FieldNode(FieldNode.Kind.DOCUMENT, collection, null, !omitArrayElements);
        topLevelDoc.addInstance(new ObjectInstanceNode(topLevelDoc));
    }

    /** The server (short string), the id of its stored connection info, and the user (null if none). */
    public void setSource(String connectionInfo, String connectionInfoId, String userName) {
        this.connectionInfo = connectionInfo == null ? "" : connectionInfo;
        this.connectionInfoId = connectionInfoId == null ? "" : connectionInfoId;
        this.userName = userName;
    }

    /** The query and sort (null: none) and the limit mode the documents were read with. */
    public void setQuery(BasicDBObject query, BasicDBObject sort, AnalysisLimit limit) {
        this.queryBase = query;
        this.sortBase = sort;
        this.limit = limit;
    }

    /** Adds one document to the tree. */
    public void addDocument(BsonDocument document) {
        topLevelDoc.record(document, docsRecorded, docsRecorded);
        docsRecorded++;
    }

    /**
     * Finishes the tree after the last document; records the collection's size (negative: unknown),
     * whether the run was aborted, its error (null: none), and its duration.
     */
    public void complete(long totalDocs, boolean aborted, String errorMessage, long durationMillis) {
        topLevelDoc.complete();
        this.totalDocs = totalDocs;
        this.aborted = aborted;
        this.errorMessage = errorMessage;
        this.duration = durationMillis;
        this.endTimestamp = System.currentTimeMillis();
    }

    /** Copies the comments of the report's nodes onto the nodes of this result with the same path and type. */
    public void copyCommentsFrom(AnalysisResult report) {
        Map<String, String> comments = new HashMap<>();
        visit(report.topLevelDoc, node -> {
            if (!node.getPlaintextComments().isEmpty())
                comments.put(node.getMatchKey(), node.getPlaintextComments());
        });
        visit(topLevelDoc, node -> {
            String comment = comments.get(node.getMatchKey());
            if (comment != null)
                node.setPlaintextComments(comment);
        });
    }

    /** Calls the action on every node of the tree. */
    private static void visit(AnalysisNode root, Consumer<AnalysisNode> action) {
        Deque<AnalysisNode> stack = new ArrayDeque<>(List.of(root));
        while (!stack.isEmpty()) {
            AnalysisNode node = stack.pop();
            action.accept(node);
            node.getChildNodes().forEach(stack::push);
        }
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The server the analysis ran on, e.g. "127.0.0.1:27017". */
    public String getConnectionInfo() {
        return connectionInfo;
    }

    /** The id of the stored connection info, for reconnecting. */
    public String getConnectionInfoId() {
        return connectionInfoId;
    }

    /** Null when the connection was not authenticated. */
    public String getUserName() {
        return userName;
    }

    /** Null when there was no query. */
    public BasicDBObject getQueryBase() {
        return queryBase;
    }

    /** Null when there was no sort. */
    public BasicDBObject getSortBase() {
        return sortBase;
    }

    public AnalysisLimit getLimit() {
        return limit;
    }

    public long getNumDocsAnalyzed() {
        return topLevelDoc.getCount();
    }

    /** The number of documents in the collection; negative when unknown. */
    public long getTotalDocs() {
        return totalDocs;
    }

    public boolean isOmitArrayElements() {
        return omitArrayElements;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** True when the analysis was cancelled: the tree holds the documents read until then. */
    public boolean isAborted() {
        return aborted;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }

    public String getFormattedEndTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(endTimestamp));
    }

    /** The folder the result was last saved to or read from; "" if none. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The file name the result was last saved to or read from; "" if none. */
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void saveToFile(String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(fileName))))) {
            out.writeObject(this);
        }
    }

    /**
     * Reads a result saved by saveToFile.
     *
     * @throws IllegalArgumentException on every failure, with a message for the user
     */
    public static AnalysisResult readFromFile(String fileName) throws IllegalArgumentException {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(fileName))))) {
            return (AnalysisResult) in.readObject();
        } catch (FileNotFoundException ex) {
            throw new IllegalArgumentException("The file cannot be read: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new IllegalArgumentException("The file is not a schema analysis result, or it is damaged or from another version ("
                    + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()) + ").", ex);
        }
    }
}
