/*
 * Reports cached engine pool statistics by combining live counts from the cached engine manager
 * with launch and audit-failure counters held in this object. The counters are raised by
 * asynchronous calls. clearStatistics resets them along with the deployment manager's cache-full
 * count.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.ktvmadmin.CachedEngineDeployManager;
import com.kabira.platform.osstats.CachedEngineStatistics;
import com.kabira.platform.osstats.CachedEngineStatisticsNotifier;

/**
 * Cached engine statistics provider.
 */
class StatisticsNotifier extends CachedEngineStatisticsNotifier {

    private long m_numSuccessfulLaunches = 0;
    private long m_numAuditFails = 0;

    @Override
    public CachedEngineStatistics getStatistics() {
        final CachedEngineManager cem = CachedEngineManager.get();

        final CachedEngineStatistics stats = new CachedEngineStatistics();
        // This is the configured pool size, not the number of engines currently running; idle and
        // in-use counts come separately.
        stats.numberConfigured = cem.getEnginePoolSize();
        stats.numberIdle = cem.numIdleCachedEngines();
        stats.numberInUse = cem.numCachedEnginesInUse();
        stats.numberLaunches = m_numSuccessfulLaunches;
        stats.numberAuditFails = m_numAuditFails;
        // The cache-full count is kept outside this object, which is why clearStatistics clears it
        // through CachedEngineDeployManager.
        stats.numberCacheFullFails = cem.numCacheFullFails();

        return stats;
    }

    /**
     * Per its annotation the increment is not run inline with the caller, so a reading taken right
     * after a launch may not include it yet.
     */
    @Asynchronous
    void incrementLaunches() {
        // Write-locks this object first so concurrent increments in separate transactions do not
        // lose updates.
        Transaction.writeLockObject(this);
        m_numSuccessfulLaunches ++;
    }

    @Asynchronous
    void incrementAuditFails() {
        Transaction.writeLockObject(this);
        m_numAuditFails ++;
    }

    @Override
    public void clearStatistics() {
        m_numSuccessfulLaunches = 0;
        m_numAuditFails = 0;

        // also clear the deployment manager's cache full fail count
        CachedEngineDeployManager.clearCacheFullFailCount();
    }
}
