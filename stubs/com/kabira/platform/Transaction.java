// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

import com.kabira.platform.swbuiltin.TransactionNotifier;

/**
 * Transactions. Locks are not modelled; the host's call commits when it ends.
 */
public final class Transaction {

    private Transaction() {
    }

    public static void writeLockObject(final Object object) {
        // locks are not modelled
    }

    /**
     * Ends the host call's transaction: each queued transaction notifier is removed and gets
     * onCommit().
     */
    public static synchronized void commit() {
        for (final TransactionNotifier notifier : ManagedObject.extent(TransactionNotifier.class, LockMode.NOLOCK)) {
            ManagedObject.delete(notifier);
            notifier.onCommit();
        }
    }
}
