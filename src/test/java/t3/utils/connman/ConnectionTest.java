package t3.utils.connman;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.stubs.MongoStandIn;

/** Connecting to the stand-in server, and reconnecting by the stored connection info id. */
class ConnectionTest {

    @TempDir
    static Path home;
    static MongoStandIn server;

    @BeforeAll
    static void start() {
        // Set before any manager exists, so every manager in this class works in the class-wide
        // temporary home.
        System.setProperty(ConnectionManager.HOME_PROPERTY, home.toString());
        server = MongoStandIn.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
        // Cleared so the property does not outlast this class in the same JVM.
        System.clearProperty(ConnectionManager.HOME_PROPERTY);
    }

    @Test
    void connectsAndReconnectsByIdAfterRestart() throws Exception {
        ConnectionManager manager = new ConnectionManager();
        Connection conn = manager.connect(server.getConnectionString());
        assertTrue(conn.isConnected());
        assertEquals("127.0.0.1:" + server.getPort(), conn.getShortString());
        // The connection string names no user, so there is no current user.
        assertNull(conn.getCurrentUser());
        // an identical connection string keeps its id
        Connection again = manager.connect(" " + server.getConnectionString());
        assertEquals(conn.getConnectionInfoId(), again.getConnectionInfoId());
        // Closing through the manager must leave the first connection disconnected, as the next
        // assertion checks.
        manager.closeAll();
        assertFalse(conn.isConnected());

        // a new manager (as after a restart) finds the id in the settings file
        ConnectionManager restarted = new ConnectionManager();
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            // The stored infos are read before reconnecting, so the new manager knows the id.
            restarted.readConnectionInfos(shell);
            Connection refreshed = reconnect(restarted, conn.getConnectionInfoId(), shell);
            assertNotNull(refreshed);
            assertTrue(refreshed.isConnected());
            assertEquals(conn.getConnectionInfoId(), refreshed.getConnectionInfoId());
            // For an unknown id the callback still comes, with no refreshed connection.
            assertNull(reconnect(restarted, "unknown-id", shell));
        } finally {
            restarted.closeAll();
            shell.dispose();
        }
    }

    /** Pumps the display until the callback has come. */
    private static Connection reconnect(ConnectionManager manager, String id, Shell shell) {
        // The array wrapper lets a callback deliver a null connection while a null reference still
        // means "no callback yet".
        AtomicReference<Connection[]> result = new AtomicReference<>();
        manager.reconnect(id, shell, (old, refreshed) -> result.set(new Connection[] { refreshed }));
        // Gives the callback up to 15 seconds before the assertion below fails with "no callback".
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Pumping the SWT event queue lets a callback that goes through the display run while
            // the test waits; the thread sleeps when there is nothing to dispatch.
            if (!shell.getDisplay().readAndDispatch()) {
                shell.getDisplay().sleep();
            }
        }
        assertNotNull(result.get(), "no callback");
        return result.get()[0];
    }

    @Test
    void failsQuicklyWhereNoServerListens() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port that was free a moment ago, so most
        // likely nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        // Any exception passes; the next check only bounds how long it took, under 10 seconds.
        assertThrows(Exception.class, () -> new ConnectionManager().connect("mongodb://127.0.0.1:" + port));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void notConnectedSoonAfterTheServerIsGone() throws Exception {
        // A separate server, so stopping it leaves the shared class-wide server running.
        MongoStandIn other = MongoStandIn.start(0);
        Connection conn = new ConnectionManager().connect(other.getConnectionString());
        other.stop();
        long start = System.currentTimeMillis();
        // The isConnected call itself must answer false within 5 seconds of the stop.
        assertFalse(conn.isConnected());
        assertTrue(System.currentTimeMillis() - start < 5000);
        conn.close();
    }
}
