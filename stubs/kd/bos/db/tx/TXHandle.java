// Stand-in for the host platform's transaction handle: closing it commits the kept saves, or drops
// them when it was marked for rollback; the commit listeners then hear the outcome.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.EntityStore;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
        if (!owner && TX.outer() != null) {
            TX.outer().markRollback();
        }
    }

    @Override
    public void close() {
        if (!owner) {
            return;
        }
        TX.pop();
        EntityStore.end(!rollback);
        for (CommitListener listener : listeners) {
            listener.onEnded(rollback);
        }
    }
}
