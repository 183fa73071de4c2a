// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.ktvmadmin;

import com.kabira.platform.ManagedObject;

/**
 * A cached engine waiting for a deploy; the deploy manager audits the deploy through it and
 * hands it on.
 */
public abstract class CachedEngineDeployNotifier {
    /**
     * Registered as idle and not yet given a deploy.
     */
    boolean m_idle;

    protected CachedEngineDeployNotifier() {
        this(false);
    }

    /**
     * @param skipInitialization true: not registered as an idle engine.
     */
    protected CachedEngineDeployNotifier(final boolean skipInitialization) {
        m_idle = !skipInitialization;
        ManagedObject.register(this);
    }

    /**
     * @return the audit messages; empty when the deploy may go ahead.
     */
    public abstract String audit(String options, String vmOptions);

    public abstract void deploy(String target, String options, String vmOptions, String[] applicationParameters);
}
