/*
 * Stand-in for the platform's kd.bos.db.tx.TX: opens transactions on the database of kd.db.url. The
 * transaction is bound to the thread, so the DB and ORM calls made inside it use its connection; required
 * joins the transaction already open on the thread, requiresNew always opens its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle outer = OPEN.get().peek();
        TXHandle handle = outer == null ? new TXHandle(name, DB.openConnection(), null) : new TXHandle(name, outer.getConnection(), outer);
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(name, DB.openConnection(), null);
        OPEN.get().push(handle);
        return handle;
    }

    /** The connection of the innermost transaction open on this thread, or null. */
    public static Connection currentConnection() {
        TXHandle top = OPEN.get().peek();
        return top == null ? null : top.getConnection();
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
