// Stand-in for the host platform's transaction listener: told when the transaction ends.
package kd.bos.db.tx;

public interface CommitListener {
    void onEnded(boolean rollbacked);
}
