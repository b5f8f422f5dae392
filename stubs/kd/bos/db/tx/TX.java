// Stand-in for the host platform's transactions over the in-memory EntityStore: a nested
// required() joins the open transaction.
package kd.bos.db.tx;

public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required(String name) {
        boolean owner = kd.bos.servicehelper.EntityStore.begin();
        TXHandle handle = new TXHandle(owner);
        if (owner) {
            CURRENT.set(handle);
        }
        return handle;
    }

    /** Registers a listener on the open transaction; runs it at once (committed) when none is open. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle handle = CURRENT.get();
        if (handle == null) {
            listener.onEnded(false);
        } else {
            handle.listeners.add(listener);
        }
    }

    static TXHandle outer() {
        return CURRENT.get();
    }

    static void pop() {
        CURRENT.remove();
    }
}
