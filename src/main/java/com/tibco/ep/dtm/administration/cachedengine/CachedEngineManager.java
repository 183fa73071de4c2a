package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.OutParameter;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.ktvmadmin.CachedEngineDeployManager;
import com.kabira.platform.management.CachedEngineOptions;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.switchadmin.NodeProperties;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Cached Engine manager.
 * <p>
 * Runs on the administration engine, keeps a pool of cached engines of the
 * configured size deployed, and audits deployments made into cached engines.
 */
@Managed
@Key(name = CachedEngineManager.KEY_NAME, fields = CachedEngineManager.KEY_FIELD)
class CachedEngineManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedEngineManager.class);
    private static final String MANAGER_NAME = "CachedEngineManager";
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    private static final String REMOTE_DEBUG_PREFIX = "-agentlib:jdwp=";
    static final String ENGINE_NAME_PREFIX = "engine";
    static final String KEY_NAME = "ByName";
    static final String KEY_FIELD = "m_name";
    private final String m_name;
    private String m_home;
    /**
     * Being static, this map is shared by every instance in this JVM. An entry is keyed by engine
     * name. It is added before the engine's Starter is created, and removed when engineStopped
     * reports the engine.
     */
    private static final ConcurrentHashMap<String, CachedEngineOptions> m_deployOptions = new ConcurrentHashMap<>();
    private int m_enginePoolSize = 0;
    private boolean m_ignoreDefaultsFile = false;
    /**
     * Engines spawned and not yet reported stopped. deployCachedEngines increments it and
     * asyncEngineStopped decrements it. numCachedEnginesInUse subtracts the idle count from it.
     */
    private long m_engineCount;
    /**
     * Zero until start() first runs, then 1, 2, and so on. startupWait delays deployment only
     * while this is 1.
     */
    private long m_nodeStartCount;
    private StatisticsNotifier m_statisticsNotifier;

    /**
     * Constructor.
     * <p>
     * Not explicitly used.
     *
     * @param name of cached engine manager used to fetch the singleton instance.
     */
    private CachedEngineManager(@KeyField(fieldName = KEY_FIELD) String name) {
        assert isAdministrationEngine() : ENGINE_NAME;
        m_name = name;
        m_home = System.getenv("HOME");
        new CachedEngineSettings();
    }

    /**
     * Get the singleton instance of this class, creating it if it is not yet present.
     *
     * @return the singleton.
     */
    @SuppressWarnings("unchecked")
    static CachedEngineManager getOrCreate() {
        KeyManager<CachedEngineManager> keyManager = new KeyManager<>();
        KeyQuery<CachedEngineManager> keyQuery = keyManager.createKeyQuery(CachedEngineManager.class, KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(KEY_FIELD, MANAGER_NAME);
        keyQuery.defineQuery(keyFieldValueList);
        // Takes a write lock on the singleton, unlike get(), which takes no lock.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Returns the singleton instance of this class. NULL if not yet created.
     *
     * @return the singleton.
     */
    @SuppressWarnings("unchecked")
    public static CachedEngineManager get() {
        KeyManager<CachedEngineManager> keyManager = new KeyManager<>();
        KeyQuery<CachedEngineManager> keyQuery = keyManager.createKeyQuery(CachedEngineManager.class, KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(KEY_FIELD, MANAGER_NAME);
        keyQuery.defineQuery(keyFieldValueList);
        // Takes no lock, and returns null until getOrCreate has created the singleton.
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    /**
     * Prepare the Cached Engine Manager for operations.
     * <p>
     * On the first node start (m_nodeStartCount == 0) the statistics notifier
     * is created. The node start count is then incremented and the deploy of
     * the configured cached engines is started asynchronously once the node
     * state is "running".
     */
    void start() {
        assert isAdministrationEngine() : ENGINE_NAME;
        // The notifier is created only on the first start. Later starts reuse the stored one,
        // which the assertion below requires to be present.
        if (m_nodeStartCount == 0) {
            m_statisticsNotifier = new StatisticsNotifier();
        }
        assert !ManagedObject.isEmpty(m_statisticsNotifier);
        m_nodeStartCount += 1;
        // The call is asynchronous, so start() returns without waiting for the node to reach
        // "running".
        waitForNodeRunning();
    }

    /**
     * Set pool size.
     * <p>
     * Set how many cached engines are desired.
     *
     * @param poolSize of configured cached engines.
     */
    void setEnginePoolSize(int poolSize) {
        m_enginePoolSize = poolSize;
    }

    /**
     * Set skip defaults file use.
     * <p>
     * Do not use command line defaults file as specified in the CachedEngineOptions class.
     *
     * @param ignoreOptionsFile true on skip, otherwise command line defaults file is used.
     */
    void setIgnoreDefaultsFile(boolean ignoreOptionsFile) {
        m_ignoreDefaultsFile = ignoreOptionsFile;
    }

    /**
     * Get pool size.
     * <p>
     * Is the desired pool size of dedicated cached engines.
     *
     * @return pool size of dedicated cached engines.
     */
    int getEnginePoolSize() {
        return m_enginePoolSize;
    }

    /**
     * Check node state.
     * <p>
     * If the node state is "running" then deploy the cached engines. Otherwise,
     * sleep for 0.1 seconds and retry fetching node state. If still not "running",
     * check again asynchronously.
     */
    @Asynchronous
    private void waitForNodeRunning() {
        // Each call checks the state, naps 100 ms and checks again. If the node is still not
        // running, it queues a fresh asynchronous call instead of looping here. For example, a
        // node that takes 350 ms to reach "running" is polled over about four calls.
        if (!getNodeState().equals("running")) {
            napMilliseconds(100);
            if (!getNodeState().equals("running")) {
                // not running yet: wait some more
                waitForNodeRunning();
                return;
            }
        }
        // finally ready to deploy engines
        deployCachedEngines();
    }

    /**
     * Sleep function.
     *
     * @param milliseconds to sleep.
     */
    private void napMilliseconds(long milliseconds) {
        try {
            // An interrupt only ends the nap early; the caller re-checks the node state either
            // way.
            Thread.sleep(milliseconds);
        } catch (InterruptedException ee) {
            // don't care
        }
    }

    /**
     * Deploy cached engines.
     * <p>
     * Deploy up to the requested number of cached engines.
     */
    private void deployCachedEngines() {
        assert isAdministrationEngine() : ENGINE_NAME;
		/*
		 * first check that the node is still running
		 */
        if (nodeStopped()) {
            LOGGER.debug("Node stopped, not spawning new engine");
            return;
        }
        // Write-lock the manager before reading and updating m_engineCount. Concurrent
        // engine-stopped callbacks then serialize on the count.
        Transaction.writeLockObject(this);
		/*
		 * Prepare configuration options once before a deployment engine loop,
		 * then use it in each launch.
		 */
        CachedEngineOptions deployOptions;
        // All engines launched by this one call share the same CachedEngineOptions instance. If
        // the defaults file is ignored, the no-argument constructor is used; otherwise the options
        // are loaded from m_home.
        if (m_ignoreDefaultsFile) {
            deployOptions = new CachedEngineOptions();
        } else {
            deployOptions = new CachedEngineOptions(m_home);
        }
        // With a pool size of 0, or a count already at or above the pool size, nothing is
        // launched. For example, pool size 3 with count 2 launches exactly one engine.
        while (m_engineCount < m_enginePoolSize) {
            long engineCount = CachedEngineDeployManager.getNextCount();
            // Build new engine name and deploy to it
            String engineName = ENGINE_NAME_PREFIX + engineCount;
            LOGGER.debug("deploying cached engine: {}", engineName);
            m_engineCount += 1;
            // Add deploy options
            m_deployOptions.put(engineName, deployOptions);
            // The launch happens only in Starter.onCommit, after this transaction commits.
            new Starter(engineName);
        }
    }

    /**
     * Returns the idle cached engine count.
     *
     * @return the idle cached engine count.
     *
     * @see com.kabira.platform.ktvmadmin.CachedEngineDeployManager#idleCachedEngineCount()
     */
    long numIdleCachedEngines() {
        return CachedEngineDeployManager.idleCachedEngineCount();
    }

    /**
     * Returns the number of times the cache was full.
     *
     * @return the number of times the cache was full.
     *
     * @see com.kabira.platform.ktvmadmin.CachedEngineDeployManager#cacheFullFailCount()
     */
    long numCacheFullFails() {
        return CachedEngineDeployManager.cacheFullFailCount();
    }

    /**
     * Returns the number of cached engines in use.
     * <p>
     * This is calculated as the number of idle cached engines
     * subtracted from the number of cached engines spawned.
     *
     * @return the number of cached engines in use.
     */
    long numCachedEnginesInUse() {
        return m_engineCount - CachedEngineDeployManager.idleCachedEngineCount();
    }

    /**
     * Shutdown the cached engine manager.
     * <p>
     * Empty at present.
     */
    void shutdown() {
    }

    /**
     * Do deploy audit.
     *
     * @param engineName carries the name of the engine to which to deploy.
     * @param deployOptions key/value configuration options.
     * @param vmOptions JVM options.
     *
     * @return audit messages; will be empty if all is well.
     */
    @Pinned
    String auditDeploy(String engineName, String deployOptions, String vmOptions) {
        LOGGER.debug("auditDeploy({}, {}, {})", engineName, deployOptions, vmOptions);
        CachedEngineOptions cachedEngineDeployOptions = m_deployOptions.get(engineName);
        // The two audits are concatenated. An empty result means both passed.
        String auditResults = auditDeployOptions(cachedEngineDeployOptions, deployOptions);
        auditResults += auditVMOptions(cachedEngineDeployOptions, vmOptions);
        return auditResults;
    }

    /**
     * Create and return the cached engine notifier.
     * <p>
     * A notifier is only created when the container is {@code tibco/dtm}.
     *
     * @return notifier, or null if not created.
     */
    CachedEngineNotifier createNotifier() {
        CachedEngineNotifier notifier = null;
        String container = CachedEngineDeployManager.getContainer();
        // The container must match exactly; any other value leaves the result null.
        if (container.equals("tibco/dtm")) {
            notifier = new CachedEngineNotifier();
        }
        return notifier;
    }

    /**
     * Test the pool size and the idle count and return "OK" if there
     * is no startup deployment delay, or "STARTING" if there is.
     * <p>
     * If pool size is zero, then return "OK".
     * If this is not the first node start, then return "OK".
     * If on the first start there is at least one idle cached engine, then
     * return "OK".
     * Otherwise there are no idle engines - return "STARTING".
     *
     * @return OK if proceed, or STARTING if wait then re-call.
     */
    String startupWait() {
        String result = "OK";
        if (m_enginePoolSize == 0) {
            //	pool size 0 means no cached engines are deployed, so proceed
            return result;
        }
        // With a nonzero pool size, start() must have run before this is called.
        assert m_nodeStartCount != 0;
        if (m_nodeStartCount > 1) {
            //	subsequent starts return OK
            return result;
        }
        if (numIdleCachedEngines() == 0) {
            return "STARTING";
        }
        return result;
    }

    /**
     * Callback to this engine when a cached engine stops.
     * <p>
     * A Cached Engine stopping is a signal to check whether to spawn a new cached engine.
     *
     * @param engineName containing the engine which is stopping.
     */
    @Pinned
    void engineStopped(String engineName) {
        assert isAdministrationEngine() : ENGINE_NAME;
        LOGGER.debug("engineStopped {}", engineName);
        // Only queued here. The decrement and the respawn happen later, while the stopped engine's
        // options entry is removed right away.
        asyncEngineStopped(engineName);
        m_deployOptions.remove(engineName);
    }

    @Asynchronous
    private void asyncEngineStopped(String engineName) {
        LOGGER.debug("asyncEngineStopped {}", engineName);
        // Every stop must match an earlier launch that was counted in deployCachedEngines.
        assert m_engineCount > 0 : m_engineCount;
        m_engineCount -= 1;
        deployCachedEngines();
    }

    /**
     * Provides access to the statistics notifier.
     *
     * @return the statistics notifier.
     */
    StatisticsNotifier getStatisticsNotifier() {
        return m_statisticsNotifier;
    }

    /**
     * Sets the home directory from which the cached engine options are loaded.
     *
     * @param home directory absolute pathname.
     */
    void setHome(String home) {
        m_home = home;
    }

    /**
     * Restores the home directory to system's HOME value.
     */
    void restoreHome() {
        m_home = System.getenv("HOME");
    }

    /**
     * Fetches and returns the node state.
     *
     * @return node state
     */
    private String getNodeState() {
        OutParameter<String> outParameter = new OutParameter<>();
        NodeProperties.getValue("NodeState", outParameter);
        return outParameter.getValue();
    }

    // PRIVATE methods

    /**
     * Audit the supplied deploy options against those used to launch the cached engine.
     * <p>
     * deployOptions must not include any of
     * <ul>
     *     <li>enginename</li>
     *     <li>reset</li>
     *     <li>suspend, other than 'suspend=false'</li>
     * </ul>
     * <p>
     * Every other option must be present in the cached engine deploy options with the same value.
     *
     * @param cachedEngineOptions used for deploying the cached engine.
     * @param deployOptions '|' separated name=value pairs to be audited.
     *
     * @return audit messages if any, otherwise an empty string.
     */
    private String auditDeployOptions(CachedEngineOptions cachedEngineOptions, String deployOptions) {
        String auditErrors = "";
        if (deployOptions.isEmpty()) {
            return auditErrors;
        }
        Map<String,String> cachedEngineDeployOptions = cachedEngineOptions.getDeployOptions();
        // Pairs are separated by '|', escaped because split takes a regular expression. For
        // example, "suspend=false|detach=true" yields two options.
        for (String option : deployOptions.split("\\|")) {
            LOGGER.debug("Auditing deploy option {}", option);
            String[] optionAndValue = option.split("=");
            // Each option must contain exactly one '='.
            assert optionAndValue.length == 2 : option;
            switch (optionAndValue[0]) {
                case "suspend":
                    /* ignore 'suspend=false', any other value is not supported */
                    if (optionAndValue[1].equals("false")) {
                        break;
                    }
                    // fall through
                /* none of these are allowed to be supplied to the cached engine */
                case "enginename":
                case "reset":
                    auditErrors += MessageFormat.format(CachedEngineMessageBundle.DEPLOY_OPTION_NOT_SUPPORTED, optionAndValue[0]) + "\n";
                    break;
                default:
                    /* the option must be present in the cached engine options with the same value */
                    if (!cachedEngineDeployOptions.containsKey(optionAndValue[0])) {
                        auditErrors += MessageFormat.format(CachedEngineMessageBundle.OPTION_MISSING, option) + "\n";
                    } else {
                        String cachedEngineValue = cachedEngineDeployOptions.get(optionAndValue[0]);
                        // Values must match exactly, including case; for example, "detach=TRUE"
                        // does not match a cached "true".
                        if (!cachedEngineValue.equals(optionAndValue[1])) {
                            auditErrors += MessageFormat.format(CachedEngineMessageBundle.DEPLOY_OPTION_MISMATCH, option, optionAndValue[0] + "=" + cachedEngineValue) + "\n";
                        }
                    }
            }
        }
        return auditErrors;
    }

    /**
     * Audits the supplied JVM options.
     * <p>
     * Options also used by the cached engine, class path options and remote
     * debugging options are accepted. System properties are accepted except a
     * logback configuration file. Any other option is a mismatch, apart from
     * the equivalent spellings of the assertion switches.
     *
     * @param cachedEngineOptions used for deploying the cached engine.
     * @param vmOptions '###' separated JVM options to be audited.
     *
     * @return audit messages if any, otherwise an empty string.
     */
    private String auditVMOptions(CachedEngineOptions cachedEngineOptions, String vmOptions) {
        if (vmOptions.isEmpty()) {
            return "";
        }
        Set<String> cachedEngineVMOptions = cachedEngineOptions.getJVMOptions();
        StringBuilder auditErrorsBuilder = new StringBuilder();
        // Options are separated by "###"; for example, "-ea###-Dfoo=bar###-cp /a.jar" yields three
        // options.
        for (String option : vmOptions.split("###")) {
            // Checked before the -D rule, so an exact match with a cached option is accepted even
            // if it is a logback setting. "-cp " requires the trailing space.
            if (cachedEngineVMOptions.contains(option) || option.startsWith("-cp ") ||
                    option.startsWith(REMOTE_DEBUG_PREFIX)) {
                // ignore matching, class path and remote debugging options
                continue;
            }
            if (option.startsWith("-D")) {
                auditSystemProperty(option, auditErrorsBuilder);
            } else {
                vmOptionMismatch(cachedEngineVMOptions, option, auditErrorsBuilder);
            }
        }
        return auditErrorsBuilder.toString();
    }

    private void auditSystemProperty(String property, StringBuilder auditErrorsBuilder) {
        if (property.startsWith("-Dlogback.configurationFile=")) {
            auditErrorsBuilder.append(
                    MessageFormat.format(CachedEngineMessageBundle.DEPLOY_OPTION_NOT_SUPPORTED, property))
                    .append("\n");
        }
    }

    /**
     * Called only after the exact-match check has failed, which the assertion restates.
     */
    private void vmOptionMismatch(Set<String> cachedEngineVMOptions, String option, StringBuilder auditErrors) {
        assert !cachedEngineVMOptions.contains(option);
        // long and short forms of the assertion switches are equivalent
        if ((option.equals("-ea") && cachedEngineVMOptions.contains("-enableassertions")) ||
                (option.equals("-enableassertions") && cachedEngineVMOptions.contains("-ea")) ||
                (option.equals("-da") && cachedEngineVMOptions.contains("-disableassertions")) ||
                (option.equals("-disableassertions") && cachedEngineVMOptions.contains("-da"))) {
            return;
        }
        // The message lists every cached JVM option, for example "[ -ea -Xmx1g ]", in the set's
        // iteration order.
        String cachedOptions = "[ ";
        for (String cachedOption : cachedEngineVMOptions) {
            cachedOptions += (cachedOption + " ");
        }
        cachedOptions += "]";
        auditErrors.append(
                MessageFormat.format(CachedEngineMessageBundle.JVM_OPTION_MISMATCH, option, cachedOptions))
                .append("\n");
    }

    /**
     * Returns a VM option string.
     *
     * @param vmOption name of the option.
     * @param value of the option, if any, otherwise null
     *
     * @return the full option string.
     */
    private String getVMOptionString(String vmOption, String value) {
        return vmOption + (value != null ? (":" + value) : "");
    }

    /**
     * Test whether the engine on which this code is running is the administration
     * engine.
     *
     * @return true if administration engine, otherwise false.
     */
    private boolean isAdministrationEngine() {
        return ENGINE_NAME.equals("System::administration");
    }

    /**
     * Test whether the node is not running.
     *
     * @return true if the node state is not "running".
     */
    private boolean nodeStopped() {
        OutParameter<String> outParameter = new OutParameter<>();
        NodeProperties.getValue("NodeState", outParameter);
        // Any state other than exactly "running" counts as stopped, including states before the
        // node first runs.
        return !outParameter.getValue().equals("running");
    }

    /**
     * Launches a new cached engine once the creating transaction commits.
     * <p>
     * The launch runs on a separate thread started from onCommit().
     */
    @Managed
    private static class Starter extends TransactionNotifier {
        private final String m_engineName;
        /**
         * Constructor.
         * <p>
         * Initialize the object; the launch is delayed until
         * after the transaction commits.
         *
         * @param engineName of the engine to launch.
         */
        Starter(String engineName) {
            m_engineName = engineName;
        }

        /**
         * The launch blocks until the deploy completes, so it runs on a new thread rather than
         * inside the commit callback.
         */
        public void onCommit() {
            new Thread() {
                private String engineName;
                public void run() {
                    // The options are looked up by engine name when the thread runs. They come
                    // from the outer class's static map.
                    new CachedEngineLauncher(m_deployOptions.get(engineName)).launch(engineName);
                }
                /* do the deferred launch of the new engine */
                void launch(String engineName) {
                    // Set before start(), so run() sees the name; Thread.start orders the two.
                    this.engineName = engineName;
                    start();
                }
            }.launch(m_engineName);
        }
    }
}
