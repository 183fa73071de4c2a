package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Manager;
import com.kabira.platform.ktvmadmin.CachedEngineDeployNotifier;
import com.tibco.ep.dtm.classloader.URLClassLoader;
import com.tibco.ep.dtm.engine.Engine;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Cached Engine Notifier.
 * <p>
 * Receives the configuration and the application that launches on an
 * available cached engine, audits it and deploys it.
 *
 * @see com.kabira.platform.ktvmadmin.CachedEngineDeployManager
 */
public class CachedEngineNotifier extends CachedEngineDeployNotifier {
    /**
     * The name of the engine this notifier runs in. The manager's audit looks up the launch
     * options under this name.
     */
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedEngineNotifier.class);

    /**
     * Constructor.
     *
     * @see com.kabira.platform.ktvmadmin.CachedEngineDeployNotifier
     */
    public CachedEngineNotifier() {
        super();
        // Only valid in an engine launched with com.tibco.ep.dtm.cachedEngine=true, which
        // CachedEngineLauncher sets.
        assert Boolean.getBoolean("com.tibco.ep.dtm.cachedEngine");
    }

    /**
     * Constructor, same as parent API
     *
     * @param skipInitialization whether to skip initialization or not
     *
     * @see CachedEngineDeployNotifier#CachedEngineDeployNotifier(boolean)
     */
    CachedEngineNotifier(boolean skipInitialization) {
        super(skipInitialization);
    }

    @Override
    public String audit(String options, String vmOptions) {
        LOGGER.debug("audit({}, {})", options, vmOptions);
        return doAudit(options, vmOptions);
    }

    @Override
    public void deploy(String target, String options, String vmOptions, String[] applicationParameters) {
        LOGGER.debug("deploy(target={}, options={}, vmOptions={}, applicationParameters={})", target, options,
                vmOptions, applicationParameters);
        // Returns at once; configuration and launch happen later on the asynchronous call.
        deployAsync(target, options, vmOptions, applicationParameters);
    }

    /**
     * Checks the supplied parameters match the configuration parameters.
     * <p>
     * Called by audit, and counts the launch or the audit failure.
     *
     * @param options key/value configuration options.
     * @param vmOptions JVM options.
     *
     * @return the audit messages; empty if all is well.
     */
    protected final String doAudit(String options, String vmOptions) {
        CachedEngineManager cachedEngineManager = CachedEngineManager.get();
        String auditMessages = cachedEngineManager.auditDeploy(ENGINE_NAME, options, vmOptions);
        // Each audit is counted exactly once: as a launch if it passes, otherwise as an audit
        // failure.
        if (auditMessages.isEmpty()) {
            cachedEngineManager.getStatisticsNotifier().incrementLaunches();
        } else {
            cachedEngineManager.getStatisticsNotifier().incrementAuditFails();
        }
        return auditMessages;
    }

    /**
     * Configures and launches the application.
     * <p>
     * Exits the process if the deploy fails.
     *
     * @param target identifies the application fragment to deploy.
     * @param options key/value configuration options.
     * @param vmOptions JVM options. These must be added to the JVM properties.
     * @param applicationParameters passed to the application.
     */
    @Asynchronous
    private void deployAsync(String target, String options, String vmOptions, String[] applicationParameters) {
        // The engine is configured before deployedToCachedEngine and fragmentDeploy run. The
        // fragment then sees the new properties, class path and components.
        deployInitialization(options, vmOptions);
        Engine.deployedToCachedEngine(ENGINE_NAME);
        try {
            TargetLaunchStatus status = fragmentDeploy(applicationParameters);
            // Only UnsupportedTarget starts a FragmentLauncher. Any other status means the
            // override handled the target itself.
            if (status == TargetLaunchStatus.UnsupportedTarget) {
                new FragmentLauncher(target, applicationParameters).start();
            }
        } catch (Exception ex) {
            LOGGER.error(MessageFormat.format(CachedEngineMessageBundle.DEPLOY_FAILURE, target, ex.getMessage()));
            // Any exception from the deploy ends the engine process with status 1 after logging.
            System.exit(1);
        }
    }

    /**
     * Deploy a fragment.
     * <p>
     * By default, this returns UnsupportedTarget, and the target is then
     * started by a FragmentLauncher.
     *
     * @param applicationParameters the parameters passed to the application.
     *
     * @return the deploy status. If UnsupportedTarget, the target is started
     * by a FragmentLauncher.
     *
     * @throws ComponentException - if there is an issue in the deploy.
     */
    public TargetLaunchStatus fragmentDeploy(String[] applicationParameters) throws ComponentException {
        return TargetLaunchStatus.UnsupportedTarget;
    }

    // PRIVATE methods

    /**
     * Initializes from configuration, and adds the new class path entries to the running engine JVM.
     * <p>
     * Initialization means setting the JVM properties, including the class path,
     * reinitializing logging and adding new components.
     *
     * @param options key/value configuration options.
     * @param vmOptions JVM options. These must be added to the JVM properties.
     */
    private void deployInitialization(String options, String vmOptions) {
        // System properties are set before logging is reinitialized and components are loaded, so
        // both see the new values.
        processVMOptions(vmOptions);
        String classPath = findClassPathOption(vmOptions);
        if (classPath != null) {
            updateClassPath(classPath);
        }
        // reinitialize logging if a logging configuration is present
        if (loggingConfigurationExists()) {
            LoggingManager.getManager().reinitCachedEngineLogging();
        }
        // install any new components
        try {
            // Runs after the class path update, so component property files in newly added entries
            // can be found.
            Manager.addComponentsAtRuntime(findNewComponents());
        }
        catch (ComponentException ex) {
            LOGGER.error(MessageFormat.format(CachedEngineMessageBundle.COMPONENT_LOAD_FAILURE, ex.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Set the supplied VM Properties.
     * <p>
     * Each VM option with a -D prefix is set as a system property.
     *
     * @param vmOptions VM options.
     */
    private void processVMOptions(String vmOptions) {
        for (String option : vmOptions.split("###")) {
            // Only -D options are acted on here. Class path options are handled by
            // updateClassPath. Others, such as -ea or -Xmx, have no effect on the already running
            // JVM.
            if (option.startsWith("-cp")) {
                continue;
            } else if (option.startsWith("-D")) {
                setProperty(option.substring(2));
            }
        }
    }

    /**
     * Use VM property syntax to name the option and set its value.
     *
     * @param vmOption to be set
     */
    private void setProperty(String vmOption) {
        // The split is at the first '='. For example, "foo=a=b" sets foo to "a=b", and a bare
        // "foo" sets it to "".
        int index = vmOption.indexOf('=');
        if (index == -1) {
            System.setProperty(vmOption, "");
        } else {
            System.setProperty(vmOption.substring(0, index), vmOption.substring(index + 1));
        }
    }

    /**
     * Finds the class path option among the VM options.
     *
     * @param vmOptions VM options.
     *
     * @return classPath command line value, or null if none.
     */
    private String findClassPathOption(String vmOptions) {
        for (String option : vmOptions.split("###")) {
            // Only the first class path option is used. For example, "-cp /a.jar:/b.jar" gives
            // "/a.jar:/b.jar" once "-cp" is dropped and the space trimmed.
            if (option.startsWith("-cp")) {
                return option.substring(3).trim();
            }
        }
        return null;
    }

    /**
     * Change the class path to match the supplied value by
     * adding missing entries to the system class loader.
     *
     * @param callersClassPath value
     */
    private void updateClassPath(String callersClassPath) {
        assert !ENGINE_NAME.equals("System::administration") : "updateClassPath running on admin engine";
        assert Boolean.getBoolean("com.tibco.ep.dtm.cachedEngine") : "updateClassPath running on a non-cached engine";
        LOGGER.debug("updateClassPath: {}", callersClassPath);
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // The cast depends on the engine having been launched with URLClassLoader as its system
        // class loader, which CachedEngineLauncher requests.
        assert classLoader instanceof URLClassLoader : "wrong class loader: " + classLoader;
        URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
        for (String classPathElement : calculateClassPathAdditions(callersClassPath)) {
            try {
                URL url = new File(classPathElement).toURI().toURL();
                // Entries are only appended; nothing already on the class path is removed or
                // reordered.
                urlClassLoader.addURL(url);
                LOGGER.debug("Classpath updated with: " + classPathElement);
            } catch (MalformedURLException ex) {
                // An element that cannot become a URL is skipped with a warning, and the rest are
                // still added.
                LOGGER.warn(MessageFormat.format(CachedEngineMessageBundle.CANNOT_ADD_CLASSPATH_ELEMENT, classPathElement, ex));
            }
        }
        // record the class path with the engine
        Engine.setClassPath(ENGINE_NAME, System.getProperty("java.class.path"));
    }

    /**
     * Calculates the new additions to the class path.
     * <p>
     * The supplied class path is split by the path separator, and the
     * elements of the current class path are removed from the result.
     *
     * @param classPath the class path to compare with the current one.
     *
     * @return the additions to the class path.
     */
    List<String> calculateClassPathAdditions(String classPath) {
        // Entries are compared as exact strings, and the supplied order is kept. For example,
        // current "/x.jar:/y.jar" with supplied "/y.jar:/z.jar" gives ["/z.jar"].
        ArrayList<String> newClassPath = new ArrayList<>(Arrays.asList(classPath.split(File.pathSeparator)));
        List<String> currentClassPath = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
        newClassPath.removeAll(currentClassPath);
        return newClassPath;
    }

    /**
     * Check if logging configuration exists so as to know whether to init Logback.
     *
     * @return true if they exist, otherwise false.
     */
    private boolean loggingConfigurationExists() {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        assert classLoader instanceof URLClassLoader : "wrong class loader: " + classLoader;
        URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
        // Looked up in this order: logback-test.xml, logback.groovy, logback.xml. Only whether any
        // one exists matters.
        URL configurationFile = urlClassLoader.findResource("logback-test.xml");
        if (configurationFile == null) {
            configurationFile = urlClassLoader.findResource("logback.groovy");
        }
        if (configurationFile == null) {
            configurationFile = urlClassLoader.findResource("logback.xml");
        }
        return configurationFile != null;
    }

    /**
     * Returns a List of URLs of the component property files
     *
     * @return a List of URLs of the component property files (empty if none).
     */
    private List<URL> findNewComponents() {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        assert classLoader instanceof URLClassLoader : "wrong class loader: " + classLoader;
        URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
        try {
            Enumeration<URL> components = urlClassLoader.findResources("ast.properties");
            if (components != null) {
                List<URL> componentsList = Collections.list(components);
                LOGGER.debug("findNewComponents found: {}", componentsList);
                return componentsList;
            }
        }
        catch (IOException ex) {
            LOGGER.warn(MessageFormat.format(CachedEngineMessageBundle.FIND_RESOURCES_FAILED, ex));
        }
        // An empty list is returned when the lookup fails or finds nothing, so no components are
        // added.
        return new ArrayList<>();
    }
}
