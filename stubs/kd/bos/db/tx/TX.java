package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transactions: requiresNew() opens a JDBC transaction that the
 * current thread's statements use until its handle is closed.
 */
public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.getConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, CURRENT.get());
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The connection of the current thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }

    static void end(TXHandle handle) {
        CURRENT.set(handle.outer);
    }
}
