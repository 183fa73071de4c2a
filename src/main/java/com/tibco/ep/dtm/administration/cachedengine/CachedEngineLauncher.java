package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.management.CachedEngineOptions;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDeployFragmentCommand;
import com.tibco.ep.dtm.management.DtmNode;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches a new cached engine.
 * <p>
 * Deploys a detached Java fragment into a new engine on the local node, without
 * running a main class, so the engine is ready to receive a later deployment.
 */
class CachedEngineLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedEngineLauncher.class);
    private final CachedEngineOptions m_optionsFileOptions;

    /**
     * Constructor.
     *
     * @param optionsFileOptions containing contents of the options file.
     */
    CachedEngineLauncher(CachedEngineOptions optionsFileOptions) {
        m_optionsFileOptions = optionsFileOptions;
    }

    /**
     * Start a new Engine with the given name and wait for the deploy command to complete.
     *
     * @param engineName - the name of the Engine to create and (into which) to deploy.
     */
    void launch(String engineName) {
// Create a new engine
        // create node

        DtmContext context = new DtmContext(Paths.get(System.getProperty("com.tibco.ep.dtm.product.home")));
        DtmNode node = new DtmNode(System.getProperty("com.kabira.platform.node.name"), context);

        DtmDeployFragmentCommand.FragmentType fragmentType = DtmDeployFragmentCommand.FragmentType.JAVA;
        // placeholder target name; the engine is selected by the enginename option
        String fakeTargetName = getClass().getName();

        DtmDeployFragmentCommand cmd = new DtmDeployFragmentCommand(fragmentType, fakeTargetName, node);

        // the monitor logs the command progress
        Monitor monitor = new Monitor(engineName);

        ArrayList<String> executionOptions = new ArrayList<>();
        // use the URLClassLoader as system class loader in the new engine
        executionOptions.add("-Djava.system.class.loader=com.tibco.ep.dtm.classloader.URLClassLoader");
        // the new engine needs to be aware it is the cached engine
        executionOptions.add("-Dcom.tibco.ep.dtm.cachedEngine=true");

        // set the deploy options using specific values
        HashMap<String, String> deployOptions = new HashMap<>();
        deployOptions.put("detach", "true");
        deployOptions.put("detachtimeout", "5");
        deployOptions.put("enginename", engineName);
        deployOptions.put("skipmain", "true");              // deploy but do not run the class specified in the manifest
        deployOptions.put("ignoreoptionsfile", "true");     // do not process options file for the new engine
        deployOptions.put("cachedengine", "false");         // do not deploy into a cached engine
        deployOptions.put("noclasspath", "true");           // do not supply a class path
        // Runs after the fixed values are put, so an options-file deploy option with the same key
        // replaces the fixed value. Options-file JVM options are appended after the two fixed -D
        // options.
        addOptionsFileOptions(deployOptions, executionOptions);
        cmd.setExecutionOptions(executionOptions);

        cmd.execute(deployOptions, monitor);
// wait for completion
        cmd.waitForCompletion();
    }

    /**
     * Add the deploy options and JVM options specified in the options file to those
     * supplied on the deploy command used to launch the new engine.
     *
     * @param deployOptions  where to put every key name/value pair
     * @param executionOptions where to add every JVM option
     */
    private void addOptionsFileOptions(Map<String, String> deployOptions, List<String> executionOptions) {
        // Each options-file entry is copied with put, so any existing key takes the options-file
        // value.
        Set<Map.Entry<String, String>> options = m_optionsFileOptions.getDeployOptions().entrySet();
        options.forEach(e -> deployOptions.put(e.getKey(), e.getValue()));
        executionOptions.addAll(m_optionsFileOptions.getJVMOptions());
    }

    /**
     * Progress monitor for the deploy command; logs results, status and errors
     * prefixed with the engine name.
     */
    static class Monitor implements IDtmProgress {
        private final String engineName;

        /**
         * The engine name is only used as a log prefix, so each line can be tied to the engine
         * being launched.
         */
        Monitor(String engineName) {
            this.engineName = engineName;
        }

        public void start() {
            // do nothing
        }

        public void results(DtmResults dr) {
            LOGGER.debug(dr.prettyPrint());
        }

        /**
         * The source is not logged; only the engine name and the message are.
         */
        public void status(String source, String message) {
            LOGGER.debug("{}: {}", engineName, message);
        }

        /**
         * Errors are only logged at warn level. They do not stop the command or end launch();
         * waitForCompletion still decides when launch returns.
         */
        public void error(String deploy, String message) {
            LOGGER.warn("{}: {}", engineName, message);
        }

        public void cancel() {
            // do nothing
        }

        public void complete() {
            // do nothing
        }
    }
}
