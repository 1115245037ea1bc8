/*
 * Stand-in for the host platform's transaction handle: closing it ends the requires-new transaction.
 */
package kd.bos.db.tx;

import kd.bos.host.DataStore;

public final class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        DataStore.get().endRequiresNew();
    }
}
