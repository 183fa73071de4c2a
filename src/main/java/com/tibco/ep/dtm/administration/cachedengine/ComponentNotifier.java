package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.OutParameter;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.discovery.DiscoveryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component Notifier to be invoked when system is starting up and shutting down.
 */
class ComponentNotifier extends Notifier {

    private final static Logger LOGGER = LoggerFactory.getLogger(ComponentNotifier.class);

    // Cached engine manager - used only on admin engine and cached engines
    private CachedEngineManager m_cachedEngineManager;
    // Cached engine notifier - used only on cached engines
    private CachedEngineNotifier m_cachedEngineNotifier;

    @Override
    protected void postApplicationConfigurationInitialize() {
        // This check comes first in every callback, so application nodes never hold a manager. The
        // asserts there rely on it.
        if (isApplicationNode()) {
            // on application nodes, we do not need to start the cached engine manager
            assert m_cachedEngineManager == null;
            return;
        }
        if (!isAdministrationEngine()) {
            return;
        }

        // Relies on postConfigurationInitialize having already set m_cachedEngineManager on this
        // engine. Otherwise this call throws NullPointerException.
        m_cachedEngineManager.start();
    }

    @Override
    protected void postConfigurationInitialize() {
        if (isApplicationNode()) {
            // on application nodes, we do not need the cached engine manager
            assert m_cachedEngineManager == null;
            return;
        }
        if (isAdministrationEngine()) {
            // Only the administration engine creates the manager. Cached engines use get(), so the
            // manager must exist before they initialize.
            m_cachedEngineManager = CachedEngineManager.getOrCreate();

            // this allows waiting for the creation of cached engines
            CachedEngineStartupWait.create();
        } else {
            if (isCachedEngine()) {
                m_cachedEngineManager = CachedEngineManager.get();

                // register this cached engine with the cached engine manager
                m_cachedEngineNotifier = m_cachedEngineManager.createNotifier();
            }
        }
    }

    @Override
    public void postConfigurationTerminate() {
        if (isApplicationNode()) {
            // on application nodes, there is no cached engine manager
            assert m_cachedEngineManager == null;
            return;
        }
        if (isAdministrationEngine()) {
            // The startup-wait objects are removed before the manager is shut down.
            CachedEngineStartupWait.delete();
            CachedEngineManager.get().shutdown();
        } else {
            if (isCachedEngine()) {
                // on a cached engine, tell the cached engine manager that this cached engine has
                // stopped
                m_cachedEngineManager.engineStopped(System.getProperty("com.kabira.platform.engine.name"));
                // get rid of this engine's notifier
                if (m_cachedEngineNotifier != null) {
                    ManagedObject.delete(m_cachedEngineNotifier);
                    m_cachedEngineNotifier = null;
                }
            } else {
                assert m_cachedEngineManager == null;
            }
        }
    }

    /**
     * @return true if administration engine
     */
    private boolean isAdministrationEngine() {
        return System.getProperty("com.kabira.platform.engine.name").equals("System::administration");
    }

    /**
     * @return true if caching engine / pooled engine
     */
    private boolean isCachedEngine() {
        // True only when the system property equals "true", ignoring case. A missing property
        // gives false.
        return Boolean.getBoolean("com.tibco.ep.dtm.cachedEngine");
    }

    /**
     * @return true if the discovery service properties of this node contain an application name
     */
    private boolean isApplicationNode() {
        final OutParameter<String[]> names = new OutParameter<>();
        final OutParameter<String[]> values = new OutParameter<>();
        final boolean success;
        try {
            success = DiscoveryService.getServiceProperties(
                    System.getProperty("com.kabira.platform.node.name"),
                    names,
                    values);
        } catch (final DiscoveryService.DiscoveryException e) {
            // If discovery fails, the node is treated as not being an application node, so the
            // cached engine manager paths still run.
            return false;
        }
        if (success) {
            // Only property names are checked. The value of "applicationName" is ignored.
            for (final String name : names.getValue()) {
                if (name.equals("applicationName")) {
                    return true;
                }
            }
        }
        return false;
    }
}
