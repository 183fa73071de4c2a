// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.switchadmin;

import com.kabira.platform.ManagedObject;

/**
 * Admin target of the cached engine settings; the host applies configuration through it.
 */
public abstract class CachedEngineSettings {

    protected CachedEngineSettings() {
        ManagedObject.register(this);
    }

    public abstract void setValue(String name, String value) throws OperationFailed;
}
