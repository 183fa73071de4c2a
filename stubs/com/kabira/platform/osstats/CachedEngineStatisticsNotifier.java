// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.osstats;

import com.kabira.platform.ManagedObject;

/**
 * Provider the host asks for the cached engine statistics.
 */
public abstract class CachedEngineStatisticsNotifier {

    protected CachedEngineStatisticsNotifier() {
        ManagedObject.register(this);
    }

    public abstract CachedEngineStatistics getStatistics();

    public abstract void clearStatistics();
}
