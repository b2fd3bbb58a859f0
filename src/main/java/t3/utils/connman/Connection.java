package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.ServerAddress;

import t3.utils.Daemon3TThread;

/**
 * An open connection to a MongoDB server, made by a {@link ConnectionManager} from a stored
 * connection info (an id and the connection string).
 */
public class Connection {

    /**
     * Server selection and connect timeout in ms unless the connection string sets its own: short,
     * since {@link #isConnected()} is asked on the UI thread.
     */
    static final int TIMEOUT_MS = 3000;

    /** The user a connection is authenticated as. */
    public static class User {
        private final String name;

        User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String connectionInfoId;
    private final String shortString;
    private final MongoClient client;
    private final ColorStore colorStore;
    private volatile boolean closed;

    // Both are read once from the server; null until then.
    private int[] version;
    private User[] currentUser;

    /**
     * Opens the client; the server is not contacted yet (see {@link #ping()}).
     *
     * @throws IllegalArgumentException for an invalid connection string
     */
    Connection(String connectionInfoId, String connectionString, ColorStore colorStore) {
        MongoClientURI uri = new MongoClientURI(connectionString, MongoClientOptions.builder()
                .serverSelectionTimeout(TIMEOUT_MS).connectTimeout(TIMEOUT_MS));
        List<String> hosts = new ArrayList<>();
        for (String host : uri.getHosts()) {
            hosts.add(new ServerAddress(host).toString());
        }
        this.connectionInfoId = connectionInfoId;
        this.shortString = String.join(",", hosts);
        this.colorStore = colorStore;
        this.client = new MongoClient(uri);
    }

    /** Runs the ping command; throws when the server does not answer within the timeouts. */
    void ping() {
        client.getDatabase("admin").runCommand(new Document("ping", 1));
    }

    public MongoClient getClient() {
        return client;
    }

    /** Pings the server; answers within a few seconds even when the server is gone. */
    public boolean isConnected() {
        if (closed) {
            return false;
        }
        FutureTask<Void> task = new FutureTask<>(this::ping, null);
        new Daemon3TThread(task, "Ping " + shortString).start();
        try {
            task.get(TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // not reachable
        }
        task.cancel(true);
        return false;
    }

    /** The server's host:port (comma separated for several hosts), e.g. "127.0.0.1:27017". */
    public String getShortString() {
        return shortString;
    }

    /** The first authenticated user the server reports (connectionStatus), null without authentication. */
    public synchronized User getCurrentUser() {
        if (currentUser == null) {
            User user = null;
            try {
                Document status = client.getDatabase("admin").runCommand(new Document("connectionStatus", 1));
                Document authInfo = status.get("authInfo", Document.class);
                List<?> users = authInfo == null ? null : authInfo.get("authenticatedUsers", List.class);
                if (users != null && !users.isEmpty() && users.get(0) instanceof Document) {
                    String name = ((Document) users.get(0)).getString("user");
                    user = name == null ? null : new User(name);
                }
            } catch (RuntimeException e) {
                // unknown: treated as not authenticated, asked again next time
                Logger.warn(e, "Could not read the authenticated user of {}", shortString);
                return null;
            }
            currentUser = new User[] { user };
        }
        return currentUser[0];
    }

    /** Whether the server's version (buildInfo's versionArray) is major.minor or later; false when unknown. */
    public synchronized boolean isVersionOrLater(int major, int minor) {
        if (version == null) {
            try {
                Document info = client.getDatabase("admin").runCommand(new Document("buildInfo", 1));
                List<?> array = info.get("versionArray", List.class);
                version = new int[] { ((Number) array.get(0)).intValue(), ((Number) array.get(1)).intValue() };
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not read the server version of {}", shortString);
                return false;
            }
        }
        return version[0] > major || version[0] == major && version[1] >= minor;
    }

    public ColorStore getColorStore() {
        return colorStore;
    }

    /** The id of the stored connection info this connection was made from. */
    public String getConnectionInfoId() {
        return connectionInfoId;
    }

    public void close() {
        closed = true;
        client.close();
    }

    @Override
    public String toString() {
        return shortString;
    }
}
