// Stand-in for the host platform's TXHandle: a transaction scope. The stand-in's SQL commits statement by
// statement, so a scope only records whether its work was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
