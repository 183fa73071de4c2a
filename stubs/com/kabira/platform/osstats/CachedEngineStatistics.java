// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.osstats;

/**
 * Cached engine statistics as the host reports them.
 */
public class CachedEngineStatistics {
    public long numberConfigured;
    public long numberIdle;
    public long numberInUse;
    public long numberLaunches;
    public long numberAuditFails;
    public long numberCacheFullFails;
}
