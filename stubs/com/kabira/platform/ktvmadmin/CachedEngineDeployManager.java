// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.ktvmadmin;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's deploy manager: numbers new engines, counts idle cached engines and takes the
 * deploy requests sent into them.
 */
public final class CachedEngineDeployManager {
    private static final AtomicLong ENGINE_COUNT = new AtomicLong();
    private static final AtomicLong CACHE_FULL_FAILS = new AtomicLong();
    private static volatile String s_container;

    private CachedEngineDeployManager() {
    }

    /**
     * @return 1, 2, 3, ... on each call.
     */
    public static long getNextCount() {
        return ENGINE_COUNT.incrementAndGet();
    }

    public static long idleCachedEngineCount() {
        return ManagedObject.extent(CachedEngineDeployNotifier.class, LockMode.NOLOCK)
                .stream().filter(n -> n.m_idle).count();
    }

    public static long cacheFullFailCount() {
        return CACHE_FULL_FAILS.get();
    }

    public static void clearCacheFullFailCount() {
        CACHE_FULL_FAILS.set(0);
    }

    public static String getContainer() {
        return s_container;
    }

    public static void setContainer(final String container) {
        s_container = container;
    }

    /**
     * The host's deploy request into a cached engine: an idle engine audits it and, on an empty
     * answer, is given the deploy.
     *
     * @return the refusal messages; empty when deployed.
     */
    public static String deploy(final String target, final String options, final String vmOptions,
            final String[] applicationParameters) {
        final CachedEngineDeployNotifier engine = ManagedObject.extent(CachedEngineDeployNotifier.class, LockMode.WRITELOCK)
                .stream().filter(n -> n.m_idle).findFirst().orElse(null);
        if (engine == null) {
            CACHE_FULL_FAILS.incrementAndGet();
            return "no idle cached engine: the cache is full\n";
        }
        final String messages = engine.audit(options, vmOptions);
        if (messages.isEmpty()) {
            engine.m_idle = false;
            engine.deploy(target, options, vmOptions, applicationParameters);
        }
        Transaction.commit();
        return messages;
    }
}
