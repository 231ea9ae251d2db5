/*
 * Stand-in for the platform's kd.bos.db.tx.TXHandle: one open transaction (or a part that joined an outer
 * one); closing the handle that opened it commits, or rolls back when any part called markRollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Connection connection;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, Connection connection, TXHandle outer) {
        this.name = name;
        this.connection = connection;
        this.outer = outer;
        if (outer == null) {
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot begin transaction " + name + ": " + e.getMessage(), e);
            }
        }
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        if (outer != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot end transaction " + name + ": " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }
}
