package t3.schemaexplorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bson.RawBsonDocument;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoInterruptedException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.connman.Connection;

/**
 * The analysis engine: reads the documents of a collection as the options say and builds the
 * AnalysisResult tree from them.
 */
public class SchemaAnalyzer {
    /** Progress is reported at most this often (ms). */
    private static final long PROGRESS_INTERVAL = 500;
    /** Documents a reply brings at most: keeps replies small and the progress steady. */
    private static final int BATCH_SIZE = 1000;

    private final Connection connection;
    private final String database;
    private final String collection;
    private final String query;
    private final String sort;
    private final AnalysisLimit limit;
    private final int numDocs;
    private final boolean omitArrayElements;
    private final Optional<AnalysisResult> reportToRefine;
    private volatile AnalysisResult result;

    /**
     * @param query    the query as JSON; empty or "{}" for none
     * @param sort     the sort as JSON; empty or "{}" for none (ignored for RANDOM_DOCS)
     * @param numDocs  the N of FIRST_DOCS, LAST_DOCS and RANDOM_DOCS
     * @param reportToRefine a result whose comments are copied onto the nodes with the same path and type
     */
    public SchemaAnalyzer(Connection connection, String database, String collection, String query, String sort,
            AnalysisLimit limit, int numDocs, boolean omitArrayElements, Optional<AnalysisResult> reportToRefine) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.query = query;
        this.sort = sort;
        this.limit = limit;
        this.numDocs = numDocs;
        this.omitArrayElements = omitArrayElements;
        this.reportToRefine = reportToRefine == null ? Optional.empty() : reportToRefine;
    }

    /**
     * Runs the analysis. Reports progress (count, target) to the listener on this thread: count 0
     * first, then at most every half second, and at the end. An interrupt of this thread stops
     * the run with a partial result (isAborted); a failure gives a result with isError.
     */
    public AnalysisResult run(BiConsumer<Integer, Integer> progress) {
        long start = System.currentTimeMillis();
        AnalysisResult res = newResult();
        long totalDocs = -1;
        boolean aborted = false;
        String error = null;
        progress.accept(0, 0);
        try {
            BasicDBObject queryObj = parse(query, "query");
            BasicDBObject sortObj = limit == AnalysisLimit.RANDOM_DOCS ? null : parse(sort, "sort");
            res.setQuery(queryObj, sortObj, limit);
            if (limit != AnalysisLimit.ALL_DOCS && numDocs <= 0)
                throw new IllegalArgumentException("Invalid number of documents: " + numDocs);
            if (connection == null || connection.getClient() == null)
                throw new IllegalStateException("Not connected to a server.");
            MongoCollection<RawBsonDocument> coll = connection.getClient().getDatabase(database).getCollection(collection, RawBsonDocument.class);
            totalDocs = count(coll::estimatedDocumentCount);
            long matching = queryObj == null ? totalDocs : count(() -> coll.countDocuments(queryObj));
            long max = limit == AnalysisLimit.ALL_DOCS ? Integer.MAX_VALUE : numDocs;
            int target = (int) (matching < 0 ? (limit == AnalysisLimit.ALL_DOCS ? 0 : max) : Math.min(matching, max));
            Bson filter = queryObj == null ? new BasicDBObject() : queryObj;

            Iterator<RawBsonDocument> docs;
            switch (limit) {
                case FIRST_DOCS:
                    docs = coll.find(filter).sort(sortObj).limit(numDocs).batchSize(BATCH_SIZE).iterator();
                    break;
                case LAST_DOCS:
                    // read the last N backwards, then analyse them in order
                    List<RawBsonDocument> last = new ArrayList<>();
                    try (MongoCursor<RawBsonDocument> cursor = coll.find(filter).sort(reverse(sortObj)).limit(numDocs).batchSize(BATCH_SIZE).iterator()) {
                        while (cursor.hasNext() && !(aborted = Thread.currentThread().isInterrupted()))
                            last.add(cursor.next());
                    }
                    Collections.reverse(last);
                    docs = last.iterator();
                    break;
                case RANDOM_DOCS:
                    List<Bson> pipeline = new ArrayList<>();
                    if (queryObj != null)
                        pipeline.add(new BasicDBObject("$match", queryObj));
                    pipeline.add(new BasicDBObject("$sample", new BasicDBObject("size", numDocs)));
                    docs = coll.aggregate(pipeline).batchSize(BATCH_SIZE).iterator();
                    break;
                default:
                    docs = coll.find(filter).sort(sortObj).batchSize(BATCH_SIZE).iterator();
            }

            long lastReport = System.currentTimeMillis();
            int count = 0;
            try {
                while (!aborted && docs.hasNext()) {
                    // recorded here: closing the cursor may clear the thread's flag
                    if (aborted = Thread.currentThread().isInterrupted())
                        break;
                    res.addDocument(docs.next());
                    count++;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = System.currentTimeMillis();
                        progress.accept(count, target);
                    }
                }
            } finally {
                if (docs instanceof MongoCursor)
                    ((MongoCursor<RawBsonDocument>) docs).close();
            }
            progress.accept(count, target);
        } catch (Exception ex) {
            if (aborted || Thread.currentThread().isInterrupted() || ex instanceof MongoInterruptedException) {
                aborted = true;
            } else {
                error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                Logger.warn("Schema analysis failed: {}", error);
            }
        }
        res.complete(totalDocs, aborted, error, System.currentTimeMillis() - start);
        reportToRefine.ifPresent(res::copyCommentsFrom);
        result = res;
        return res;
    }

    /** The result of run; when run never ran (cancelled before it started), an empty aborted one. */
    public AnalysisResult getResult() {
        if (result != null)
            return result;
        AnalysisResult empty = newResult();
        empty.complete(-1, true, null, 0);
        return empty;
    }

    private AnalysisResult newResult() {
        AnalysisResult res = new AnalysisResult(database, collection, omitArrayElements);
        if (connection != null)
            res.setSource(connection.getShortString(), connection.getConnectionInfoId(),
                    connection.getCurrentUser() == null ? null : connection.getCurrentUser().getName());
        res.setQuery(null, null, limit);
        return res;
    }

    /** The count, or -1 when the server cannot count; an interrupt is passed on. */
    private static long count(Supplier<Long> counter) {
        try {
            return counter.get();
        } catch (MongoInterruptedException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            Logger.debug(ex, "Counting failed");
            return -1;
        }
    }

    /** Null for an empty text or "{}". */
    private static BasicDBObject parse(String json, String what) {
        if (json == null || json.isBlank())
            return null;
        BasicDBObject parsed;
        try {
            parsed = BasicDBObject.parse(json);
        } catch (Exception ex) {
            throw new IllegalArgumentException("The " + what + " is not valid JSON: " + json + "\n" + ex.getMessage(), ex);
        }
        return parsed.isEmpty() ? null : parsed;
    }

    /** The opposite order; natural order backwards when there is no sort. */
    private static BasicDBObject reverse(BasicDBObject sort) {
        if (sort == null)
            return new BasicDBObject("$natural", -1);
        BasicDBObject reversed = new BasicDBObject();
        for (Map.Entry<String, Object> e : sort.entrySet())
            reversed.put(e.getKey(), e.getValue() instanceof Number ? -((Number) e.getValue()).intValue() : e.getValue());
        return reversed;
    }
}
