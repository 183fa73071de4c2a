/*
 * Tests the cached engine component as node A's administration engine, calling it the way the host
 * does. A one-time setup sets the host properties and writes a defaults file. startNode then loads
 * the components from ast.properties, applies settings in name/value pairs and starts them. Each
 * test reads the resulting launch requests, settings, statistics or startup wait from shared
 * memory. All tests share one JVM, so the static host state stays in place, while
 * emptySharedMemory runs after each test to delete every live object and drain pending launches.
 * CachedEngineTest reuses administrationEngine, startNode and components to bring up its own node.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Manager;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.discovery.DiscoveryService;
import com.kabira.platform.ktvmadmin.CachedEngineDeployManager;
import com.kabira.platform.osstats.CachedEngineStatistics;
import com.kabira.platform.osstats.CachedEngineStatisticsNotifier;
import com.kabira.platform.switchadmin.CachedEngineStartupWait;
import com.kabira.platform.switchadmin.NodeProperties;
import com.kabira.platform.switchadmin.OperationFailed;
import com.tibco.ep.dtm.management.DtmDeployFragmentCommand;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The component on node A's administration engine, called as the host calls it. Each test
 * starts from empty shared memory.
 */
class AdministrationEngineTest {
    /**
     * Every launch carries these JVM options first; the JVM entries from the defaults file follow
     * them in file order.
     */
    private static final List<String> FIXED_JVM_OPTIONS = List.of(
            "-Djava.system.class.loader=com.tibco.ep.dtm.classloader.URLClassLoader",
            "-Dcom.tibco.ep.dtm.cachedEngine=true");

    /**
     * Static, so one temporary folder serves all tests as both the product home and the folder of
     * the defaults file.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void administrationEngine() throws Exception {
        // One deploy option and two JVM options; the tests expect them in every launch unless
        // ignoreDefaultsFile is set.
        administrationEngine(home, "detachtimeout=10", "-Xmx256m", "-ea");
    }

    /**
     * Node A, running; its product home is also the home that holds the defaults file.
     */
    static void administrationEngine(final Path home, final String... defaults) throws Exception {
        // These are system properties of the whole JVM, so they stay set for later tests until a
        // test changes them; applicationNodeGetsNoManager restores the node name for that reason.
        System.setProperty("com.kabira.platform.node.name", "A");
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        System.setProperty("com.tibco.ep.dtm.product.home", home.toString());
        NodeProperties.setValue("NodeState", "running");
        CachedEngineDeployManager.setContainer("tibco/dtm");
        // Writes one default per line. As the launch test shows, "name=value" lines become deploy
        // options and lines starting with '-' become JVM options.
        Files.write(home.resolve("cachedengine.defaults"), List.of(defaults));
    }

    static List<URL> components() throws Exception {
        return Collections.list(ClassLoader.getSystemClassLoader().getResources("ast.properties"));
    }

    @AfterEach
    void emptySharedMemory() throws Exception {
        // Object.class matches every live object. The extent is a copied list, so deleting during
        // forEach does not disturb the iteration.
        ManagedObject.extent(Object.class, LockMode.NOLOCK).forEach(ManagedObject::delete);
        // Polls in 200 ms steps until a poll returns nothing, so launches left by a test do not
        // reach the next one.
        while (DtmDeployFragmentCommand.nextLaunch(200) != null) {
            // drop launches a test did not wait for
        }
    }

    /**
     * Node start: load the component, apply the settings, start it.
     */
    static List<Notifier> startNode(final String... settings) throws Exception {
        // The manager exists only after initialize. Its home is set to the folder the defaults
        // file was written to before any setting is applied, and the node starts only after all
        // settings are applied.
        final List<Notifier> notifiers = Manager.initialize(components());
        CachedEngineManager.get().setHome(System.getProperty("com.tibco.ep.dtm.product.home"));
        // Settings come as name, value pairs; an odd count makes settings[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            settings().setValue(settings[i], settings[i + 1]);
        }
        Manager.start(notifiers);
        return notifiers;
    }

    /**
     * @return the admin target the host applies configuration through.
     */
    static com.kabira.platform.switchadmin.CachedEngineSettings settings() {
        // Assumes initialize has already created exactly one settings object; before that, get(0)
        // throws IndexOutOfBoundsException.
        return ManagedObject.extent(com.kabira.platform.switchadmin.CachedEngineSettings.class, LockMode.WRITELOCK).get(0);
    }

    static CachedEngineStatistics statistics() {
        return ManagedObject.extent(CachedEngineStatisticsNotifier.class, LockMode.NOLOCK).get(0).getStatistics();
    }

    static String startupWait() {
        return ManagedObject.extent(CachedEngineStartupWait.class, LockMode.NOLOCK).get(0).startupWait();
    }

    /**
     * A pool of 2 must yield two launch requests with distinct "engineN" names. Each request must
     * carry detachtimeout=10 from the defaults file, skipmain=true, and the fixed JVM options
     * followed by the defaults' JVM options.
     */
    @Test
    void nodeStartLaunchesThePoolWithTheDefaultsFileOverTheFixedOptions() throws Exception {
        startNode("enginePoolSize", "2");

        final Set<String> engines = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            final DtmDeployFragmentCommand launch = DtmDeployFragmentCommand.nextLaunch(5000);
            final Map<String, String> options = launch.getDeployOptions();
            engines.add(options.get("enginename"));
            assertEquals("10", options.get("detachtimeout"));
            assertEquals("true", options.get("skipmain"));
            assertEquals(List.of(FIXED_JVM_OPTIONS.get(0), FIXED_JVM_OPTIONS.get(1), "-Xmx256m", "-ea"),
                    launch.getExecutionOptions());
        }
        assertEquals(2, engines.size());
        assertTrue(engines.stream().allMatch(name -> name.matches("engine\\d+")), engines::toString);
    }

    @Test
    void ignoreDefaultsFileLaunchesWithTheFixedOptionsOnly() throws Exception {
        // The defaults file is bypassed, so detachtimeout is the component's own value of 5 and
        // the JVM options are only the fixed pair.
        startNode("enginePoolSize", "1", "ignoreDefaultsFile", "true");

        final DtmDeployFragmentCommand launch = DtmDeployFragmentCommand.nextLaunch(5000);
        assertEquals("5", launch.getDeployOptions().get("detachtimeout"));
        assertEquals(FIXED_JVM_OPTIONS, launch.getExecutionOptions());
    }

    @Test
    void settingsDecodeThePoolSizeAndRefuseBadValuesAndUnknownNames() throws Exception {
        // Starting with a pool of 0 leaves no launch pending; the settings are then changed on the
        // running node.
        startNode("enginePoolSize", "0");
        final com.kabira.platform.switchadmin.CachedEngineSettings settings = settings();

        settings.setValue("enginePoolSize", "2");
        assertEquals(2, CachedEngineManager.get().getEnginePoolSize());
        // The pool size is decoded as a Java integer literal, so the hex "0x3" gives 3.
        settings.setValue("enginePoolSize", "0x3");
        assertEquals(3, CachedEngineManager.get().getEnginePoolSize());
        assertEquals("invalid engine pool size: abc",
                assertThrows(OperationFailed.class, () -> settings.setValue("enginePoolSize", "abc")).reason);
        assertEquals("unknown cached engine setting: poolSize",
                assertThrows(OperationFailed.class, () -> settings.setValue("poolSize", "2")).reason);
    }

    /**
     * With a pool of 1 and no idle engine, the first start reports STARTING. A new
     * CachedEngineNotifier(false) stands for an engine that registered as idle and turns the wait
     * to OK. After that engine is deleted, a restart still reports OK, because only the first
     * start waits. A fresh node with a pool of 0 has nothing to wait for.
     */
    @Test
    void startupWaitWaitsOnlyOnTheFirstStartWhileNoEngineIsIdle() throws Exception {
        final List<Notifier> notifiers = startNode("enginePoolSize", "1");
        assertEquals("STARTING", startupWait());

        final CachedEngineNotifier idle = new CachedEngineNotifier(false);
        assertEquals("OK", startupWait());
        ManagedObject.delete(idle);
        Manager.start(notifiers);
        assertEquals("OK", startupWait());

        // Empties shared memory inside the test, so the next startNode counts as a first start
        // again.
        emptySharedMemory();
        startNode("enginePoolSize", "0");
        assertEquals("OK", startupWait());
    }

    @Test
    void statisticsCountTheEnginesAndClearStartsTheCountsAgain() throws Exception {
        // The deploy runs before any engine is idle; the two direct increments add one launch and
        // one audit failure.
        startNode("enginePoolSize", "2");
        CachedEngineDeployManager.deploy("Target", "", "", new String[0]);
        final CachedEngineNotifier idle = new CachedEngineNotifier(false);
        CachedEngineManager.get().getStatisticsNotifier().incrementLaunches();
        CachedEngineManager.get().getStatisticsNotifier().incrementAuditFails();

        CachedEngineStatistics s = statistics();
        // Expected, in order: 2 configured, 1 idle, 1 in use, 1 launch, 1 audit failure and 1
        // cache-full failure.
        assertEquals(List.of(2L, 1L, 1L, 1L, 1L, 1L), List.of(s.numberConfigured, s.numberIdle, s.numberInUse,
                s.numberLaunches, s.numberAuditFails, s.numberCacheFullFails));

        // Only the three event counters are checked after the clear; configured, idle and in-use
        // describe the pool at that moment and are not asserted.
        ManagedObject.extent(CachedEngineStatisticsNotifier.class, LockMode.NOLOCK).get(0).clearStatistics();
        s = statistics();
        assertEquals(List.of(0L, 0L, 0L), List.of(s.numberLaunches, s.numberAuditFails, s.numberCacheFullFails));
    }

    @Test
    void administrationEngineStopDeletesTheStartupWait() throws Exception {
        final List<Notifier> notifiers = startNode("enginePoolSize", "0");

        Manager.stop(notifiers);
        assertTrue(ManagedObject.extent(CachedEngineStartupWait.class, LockMode.NOLOCK).isEmpty());
    }

    @Test
    void applicationNodeGetsNoManager() throws Exception {
        // Node B advertises an applicationName, which makes it an application node. Adding the
        // components there is expected to create neither a manager nor a startup wait. The finally
        // block restores node A for the tests that follow in this JVM.
        System.setProperty("com.kabira.platform.node.name", "B");
        DiscoveryService.setServiceProperties("B", Map.of("applicationName", "app"));
        try {
            final List<Notifier> notifiers = Manager.addComponentsAtRuntime(components());
            Manager.stop(notifiers);
            assertNull(CachedEngineManager.get());
            assertTrue(ManagedObject.extent(CachedEngineStartupWait.class, LockMode.NOLOCK).isEmpty());
        } finally {
            System.setProperty("com.kabira.platform.node.name", "A");
        }
    }
}
