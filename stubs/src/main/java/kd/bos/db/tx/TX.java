// Stand-in for the host platform's TX: opens transaction scopes (see TXHandle). required() joins the scope open on
// this thread, or opens one when there is none; requiresNew() always opens one of its own.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle open = current();
        return open == null ? requiresNew() : new TXHandle(open);
    }

    public static TXHandle requiresNew() {
        TXHandle tx = new TXHandle(null);
        OPEN.get().push(tx);
        return tx;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Stand-in only: the innermost scope of its own open on this thread (DB and the data store work in it), or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    static void end(TXHandle tx) {
        OPEN.get().remove(tx);
    }
}
