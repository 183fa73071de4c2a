// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.switchadmin;

import com.kabira.platform.ManagedObject;

/**
 * Admin target the host asks whether a node start must wait for cached engines.
 */
public abstract class CachedEngineStartupWait {
    public final String engineName;

    protected CachedEngineStartupWait(final String engineName) {
        this.engineName = engineName;
        ManagedObject.register(this);
    }

    /**
     * @return "OK", or "STARTING" while the host must wait.
     */
    public abstract String startupWait();
}
