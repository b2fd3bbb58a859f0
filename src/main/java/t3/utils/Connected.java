package t3.utils;

import t3.utils.connman.Connection;

/**
 * A view that works through a connection, so that its owner can tell it when the connection
 * closes.
 */
public interface Connected {

    Connection getConnection();

    /** Whether the view closes along with its connection, rather than staying open without it. */
    boolean closeOnConnectionClose();

    /** The owner has closed the connection. */
    void connectionClosed();
}
