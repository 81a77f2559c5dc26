package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's transaction handle: close() commits, or rolls back after
 * markRollback(), and gives the thread back the transaction it had before.
 */
public class TXHandle {
    final Connection connection;
    final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            TX.end(this);
        }
    }
}
