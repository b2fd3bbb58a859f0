/*
 * A stand-in for a MongoDB server, for the tests and for trying the program where no MongoDB
 * server is installed. It is built on de.bwaldvogel:mongo-java-server with its in-memory backend
 * (data lives only while it runs) and is not part of the program.
 *
 * Start: stubs/run-server.sh [port] [db.collection=file.json ...]
 */
package t3.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonParseException;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** A MongoDB stand-in server listening on 127.0.0.1, with data loaded through the driver. */
public class MongoStandIn {

    private final MongoServer server;
    private final int port;
    private final MongoClient client;

    private MongoStandIn(MongoServer server, int port) {
        this.server = server;
        this.port = port;
        this.client = new MongoClient(new ServerAddress("127.0.0.1", port),
                MongoClientOptions.builder().serverSelectionTimeout(5000).build());
    }

    /** Starts a server on 127.0.0.1 at the port, or at any free port for 0. */
    public static MongoStandIn start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        try {
            server.bind("127.0.0.1", port);
        } catch (Throwable e) {
            // e.g. the port is taken: its threads would keep the JVM alive
            server.shutdownNow();
            throw e;
        }
        return new MongoStandIn(server, server.getLocalAddress().getPort());
    }

    public int getPort() {
        return port;
    }

    public String getConnectionString() {
        return "mongodb://127.0.0.1:" + port;
    }

    public void load(String db, String coll, List<Document> docs) {
        if (!docs.isEmpty()) {
            client.getDatabase(db).getCollection(coll).insertMany(docs);
        }
    }

    /**
     * Loads a JSON array of documents, or one document a line (blank lines skipped), in MongoDB's
     * extended JSON ({"$date": ...}, {"$oid": ...}, {"$numberLong": ...}, {"$binary": ...}).
     * The values are kept as they are written (no driver mapping to Java types in between).
     * The stand-in stores binaries of sub types 0, 3, 4 and 128 only (it drops the connection on
     * others, as tried with 1, 2, 5 and 6).
     */
    public void loadJson(String db, String coll, File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<BsonDocument> docs = new ArrayList<>();
        if (text.trim().startsWith("[")) {
            try {
                for (BsonValue value : BsonArray.parse(text)) {
                    docs.add(value.asDocument());
                }
            } catch (JsonParseException | org.bson.BsonInvalidOperationException e) {
                throw new IOException(file + ": " + e.getMessage(), e);
            }
        } else {
            String[] lines = text.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].isBlank()) {
                    continue;
                }
                try {
                    docs.add(BsonDocument.parse(lines[i]));
                } catch (JsonParseException e) {
                    throw new IOException(file + ":" + (i + 1) + ": " + e.getMessage(), e);
                }
            }
        }
        if (!docs.isEmpty()) {
            client.getDatabase(db).getCollection(coll, BsonDocument.class).insertMany(docs);
        }
    }

    public void stop() {
        client.close();
        server.shutdownNow();
    }

    /** Arguments: [port] (default 27017), then db.collection=file.json to load at start. */
    public static void main(String[] args) throws Exception {
        // Before any sorting: the server's $sample fails now and then under TimSort ("Comparison
        // method violates its general contract!"); the legacy merge sort does not.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        int port = 27017;
        List<String> loads = new ArrayList<>();
        for (String arg : args) {
            if (arg.contains("=")) {
                loads.add(arg);
            } else {
                port = Integer.parseInt(arg);
            }
        }
        MongoStandIn standIn = start(port);
        for (String load : loads) {
            try {
                load(standIn, load);
            } catch (Exception e) {
                System.err.println("Cannot load " + load + ": " + e);
                standIn.stop();
                System.exit(1);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("MongoDB stand-in listening on " + standIn.getConnectionString() + " (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    /** Loads db.collection=file.json. */
    private static void load(MongoStandIn standIn, String load) throws IOException {
        String target = load.substring(0, load.indexOf('='));
        String file = load.substring(load.indexOf('=') + 1);
        int dot = target.indexOf('.');
        if (dot <= 0 || dot == target.length() - 1) {
            throw new IllegalArgumentException("Expected db.collection=file.json, got " + load);
        }
        String db = target.substring(0, dot);
        String coll = target.substring(dot + 1);
        standIn.loadJson(db, coll, new File(file));
        long count = standIn.client.getDatabase(db).getCollection(coll).countDocuments();
        System.out.println(target + " holds " + count + " documents (loaded from " + file + ")");
    }
}
