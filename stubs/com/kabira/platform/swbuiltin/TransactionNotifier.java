// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.ManagedObject;

/**
 * Queued when made; gets onCommit() when the host call that made it commits.
 */
public abstract class TransactionNotifier {

    protected TransactionNotifier() {
        ManagedObject.register(this);
    }

    public abstract void onCommit();
}
