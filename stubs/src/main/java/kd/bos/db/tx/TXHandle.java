// Stand-in for the host platform's TXHandle: a transaction scope. One that joined an open scope works in it (marking
// it for rollback marks that scope). One of its own holds its SQL connection (no autocommit) and the undo actions of
// the data store's writes; on close it commits, or, marked for rollback, rolls the SQL back and undoes the writes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

public class TXHandle implements AutoCloseable {

    private final TXHandle joined;
    private boolean rollback;
    private Connection connection;
    private final Deque<Runnable> undo = new ArrayDeque<>();

    TXHandle(TXHandle joined) {
        this.joined = joined;
    }

    public void markRollback() {
        (joined == null ? this : joined).rollback = true;
    }

    /** Stand-in only: the scope's SQL connection, opened the first time SQL runs in it. */
    public Connection connection(Callable<Connection> open) throws Exception {
        if (connection == null) {
            connection = open.call();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    /** Stand-in only: an action undoing a write of the data store, run (last written first) on rollback. */
    public void onRollback(Runnable action) {
        undo.push(action);
    }

    @Override
    public void close() {
        if (joined != null) {
            return;
        }
        TX.end(this);
        try {
            if (connection != null) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (rollback) {
            undo.forEach(Runnable::run);
        }
    }
}
