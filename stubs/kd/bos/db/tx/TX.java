/*
 * Stand-in for the host platform's transaction control: only a requires-new transaction, whose
 * writes are kept when the operation's own transaction is rolled back.
 */
package kd.bos.db.tx;

import kd.bos.host.DataStore;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        DataStore.get().beginRequiresNew();
        return new TXHandle();
    }
}
