/*
 * Applies a named cached engine setting to the shared cached engine manager. Unknown names and
 * unparsable pool sizes are rejected with an OperationFailed that carries a reason.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.switchadmin.OperationFailed;

/**
 * Implementation of CachedEngineSettings.
 */
class CachedEngineSettings extends com.kabira.platform.switchadmin.CachedEngineSettings {

    private static final String ENGINE_POOL_SIZE = "enginePoolSize";
    private static final String IGNORE_DEFAULTS_FILE = "ignoreDefaultsFile";

    @Override
    public void setValue(final String name, final String value) throws OperationFailed {
        final CachedEngineManager m = CachedEngineManager.get();
        switch (name) {
            case ENGINE_POOL_SIZE:
                try {
                    // Integer.decode accepts decimal, hex and octal forms, so "0x10" gives 16 and
                    // "010" gives 8. Non-numeric or out-of-range text raises
                    // NumberFormatException, which is turned into OperationFailed below.
                    m.setEnginePoolSize(Integer.decode(value));
                } catch (final NumberFormatException nfe) {
                    final OperationFailed of = new OperationFailed();
                    of.reason = "invalid engine pool size: " + value;
                    throw of;
                }
                break;
            case IGNORE_DEFAULTS_FILE:
                // parseBoolean never throws: only a case-insensitive "true" enables this, and any
                // other value, such as "yes", silently sets false.
                m.setIgnoreDefaultsFile(Boolean.parseBoolean(value));
                break;
            default:
                final OperationFailed of = new OperationFailed();
                of.reason = "unknown cached engine setting: " + name;
                throw of;
        }
    }
}
