package t3.utils.connman;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoTimeoutException;

import t3.utils.Daemon3TThread;

/**
 * Opens and closes connections, and keeps the connection infos (an id and a connection string) in
 * a settings file, so that a saved result's connection info id can be reconnected later, after a
 * restart too. The file is {@code connections.properties} in ~/.schemaexplorer, or in the
 * directory the system property {@value #HOME_PROPERTY} names; it holds
 * {@code <id>.uri=<connection string>} and optional {@code <id>.color.<db>[.<coll>]=#RRGGBB}.
 */
public class ConnectionManager {

    /** System property naming the settings directory instead of ~/.schemaexplorer. */
    public static final String HOME_PROPERTY = "schemaexplorer.home";

    private static final String URI_SUFFIX = ".uri";
    private static final String COLOR_INFIX = ".color.";

    /** Tells the caller of {@link ConnectionManager#reconnect} the outcome, on the UI thread. */
    public interface RefreshCallback {
        /**
         * @param old       an open connection of the same connection info, or null
         * @param refreshed the new connection, null when it failed or the id is unknown
         */
        void connectionRefreshed(Connection old, Connection refreshed);
    }

    private final Path settingsFile;
    // Thread safe (a Hashtable); holds what was read from the file plus what was added since.
    private final Properties infos = new Properties();
    private final List<Connection> openConnections = new ArrayList<>();

    public ConnectionManager() {
        String home = System.getProperty(HOME_PROPERTY);
        Path dir = home != null ? Paths.get(home) : Paths.get(System.getProperty("user.home"), ".schemaexplorer");
        settingsFile = dir.resolve("connections.properties");
        try {
            load();
        } catch (IOException | IllegalArgumentException e) {
            Logger.warn(e, "Cannot read stored connections from {}", settingsFile);
        }
    }

    /**
     * Opens a connection, checks it with a ping, and stores its connection info (reusing the id of
     * an identical stored connection string).
     *
     * @throws Exception when the string is invalid or the server cannot be reached or refuses
     */
    public Connection connect(String connectionString) throws Exception {
        String uri = connectionString.trim();
        try {
            load();
        } catch (IOException | IllegalArgumentException e) {
            Logger.warn(e, "Cannot read stored connections from {}", settingsFile);
        }
        String id = findId(uri);
        boolean isNew = id == null;
        if (isNew) {
            id = UUID.randomUUID().toString();
        }
        Connection connection = open(id, uri);
        if (isNew) {
            infos.setProperty(id + URI_SUFFIX, uri);
            try {
                store();
            } catch (IOException e) {
                // The connection works; only a reconnect after a restart will not find it.
                Logger.warn(e, "Cannot store the connection in {}", settingsFile);
            }
        }
        return connection;
    }

    /** Reads the settings file again; a failure is shown on the shell. */
    public void readConnectionInfos(Shell shell) {
        try {
            load();
        } catch (IOException | IllegalArgumentException e) {
            MessageDialog.openError(shell, "Stored connections",
                    "Cannot read the stored connections from " + settingsFile + ":\n" + e.getMessage());
        }
    }

    /**
     * Opens a new connection of the stored connection info in the background and hands it to the
     * callback on the shell's UI thread (null when it failed or the id is unknown). Nothing is
     * called when the shell is gone by then.
     */
    public void reconnect(String connectionInfoId, Shell shell, RefreshCallback callback) {
        String uri = connectionInfoId == null ? null : infos.getProperty(connectionInfoId + URI_SUFFIX);
        Connection old = findOpen(connectionInfoId);
        Display display = shell.getDisplay();
        new Daemon3TThread(() -> {
            Connection refreshed = null;
            if (uri != null) {
                try {
                    refreshed = open(connectionInfoId, uri);
                } catch (Exception e) {
                    Logger.info("Reconnect failed: {}", e.getMessage());
                }
            }
            Connection result = refreshed;
            try {
                display.asyncExec(() -> {
                    if (shell.isDisposed()) {
                        closeConnection(result);
                    } else {
                        callback.connectionRefreshed(old, result);
                    }
                });
            } catch (SWTException e) {
                // the display is gone
                closeConnection(result);
            }
        }, "Reconnect").start();
    }

    /** Closes the connection (null is ignored). */
    public void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        synchronized (openConnections) {
            openConnections.remove(connection);
        }
        connection.close();
    }

    /** Closes every connection this manager opened and has not closed yet. */
    public void closeAll() {
        List<Connection> all;
        synchronized (openConnections) {
            all = new ArrayList<>(openConnections);
            openConnections.clear();
        }
        all.forEach(Connection::close);
    }

    private Connection open(String id, String uri) throws Exception {
        Connection connection = new Connection(id, uri, new ColorStore(colorsOf(id)));
        try {
            connection.ping();
        } catch (MongoTimeoutException e) {
            connection.close();
            throw new IOException("No server answers at " + connection.getShortString(), e);
        } catch (RuntimeException e) {
            connection.close();
            throw e;
        }
        synchronized (openConnections) {
            openConnections.add(connection);
        }
        return connection;
    }

    private String findId(String uri) {
        for (String key : infos.stringPropertyNames()) {
            if (key.endsWith(URI_SUFFIX) && uri.equals(infos.getProperty(key))) {
                return key.substring(0, key.length() - URI_SUFFIX.length());
            }
        }
        return null;
    }

    private Connection findOpen(String id) {
        synchronized (openConnections) {
            for (int i = openConnections.size() - 1; i >= 0; i--) {
                if (openConnections.get(i).getConnectionInfoId().equals(id)) {
                    return openConnections.get(i);
                }
            }
        }
        return null;
    }

    /** "db" or "db.coll" to colour, from the entries {@code <id>.color.*}. */
    private Map<String, String> colorsOf(String id) {
        String prefix = id + COLOR_INFIX;
        Map<String, String> colors = new HashMap<>();
        for (String key : infos.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                colors.put(key.substring(prefix.length()), infos.getProperty(key));
            }
        }
        return colors;
    }

    /** Merges the file's entries into the infos; a missing file adds nothing. */
    private void load() throws IOException {
        if (!Files.exists(settingsFile)) {
            return;
        }
        Properties read = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            read.load(reader);
        }
        infos.putAll(read);
    }

    /** Writes the infos to the settings file. */
    private synchronized void store() throws IOException {
        Files.createDirectories(settingsFile.getParent());
        try (Writer writer = Files.newBufferedWriter(settingsFile, StandardCharsets.UTF_8)) {
            infos.store(writer, "Stored connections: <id>.uri=<connection string>;"
                    + " optional tab colours: <id>.color.<database>[.<collection>]=#RRGGBB");
        }
    }
}
