/*
 * Exposes the cached engine manager's startup wait through a platform object that lives on the
 * System::administration engine. create makes one such object there, and delete removes every
 * instance in the extent; both must run on that engine.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cached engine startup wait implementation.
 */
class CachedEngineStartupWait extends com.kabira.platform.switchadmin.CachedEngineStartupWait {

	private final static Logger LOGGER = LoggerFactory.getLogger(CachedEngineStartupWait.class);

    CachedEngineStartupWait() {
        // The engine name given here becomes engineName, which delete later asserts matches the
        // current engine.
        super("System::administration");
    }

    @Override
    public String startupWait() {

        LOGGER.debug("startupWait");

        // Returns the manager's result unchanged, so callers see exactly what the manager reports.
        return CachedEngineManager.get().startupWait();
    }

    // must be called on the System::administration engine
    static void create() {
        LOGGER.debug("create");
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
               System.getProperty("com.kabira.platform.engine.name");

        new CachedEngineStartupWait();
    }

    // must be called on the System::administration engine
    static void delete() {
        LOGGER.debug("delete");
        // Iterating the extent with WRITELOCK locks each object before it is deleted in the loop.
        for (final CachedEngineStartupWait startupWait : ManagedObject.extent(
                CachedEngineStartupWait.class,
                LockMode.WRITELOCK)) {
            assert startupWait.engineName.equals(System.getProperty("com.kabira.platform.engine.name")) :
                    startupWait.engineName;
            ManagedObject.delete(startupWait);
        }
    }
}
