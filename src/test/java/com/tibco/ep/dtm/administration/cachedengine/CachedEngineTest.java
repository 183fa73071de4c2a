/*
 * Brings up node A with a pool of one through AdministrationEngineTest's helpers and takes the
 * launch request for engine1. It then adds the components again in the same JVM with the engine
 * name and cached-engine flag switched, so the tests act as engine1. Most tests call audit on the
 * live CachedEngineNotifier to compare deploy and JVM options against those engine1 was launched
 * with. This class has no cleanup between tests, so shared memory and statistics carry over. The
 * test that stops engine1 is therefore ordered last.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Manager;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.ktvmadmin.CachedEngineDeployManager;
import com.kabira.platform.osstats.CachedEngineStatistics;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.management.DtmDeployFragmentCommand;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Node A's first cached engine, engine1, launched by its administration engine with a pool of
 * one, called as the host calls it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CachedEngineTest {
    @TempDir
    static Path home;
    static List<URL> components;
    static List<Notifier> engine1;

    @BeforeAll
    static void startCachedEngine() throws Exception {
        // These defaults become engine1's launch options: detach=true as a deploy option, and -ea,
        // -disableassertions and -Xmx256m as JVM options. The audits compare against them.
        AdministrationEngineTest.administrationEngine(home, "detach=true", "-ea", "-disableassertions", "-Xmx256m");
        AdministrationEngineTest.startNode("enginePoolSize", "1");
        components = AdministrationEngineTest.components();
        assertEquals("engine1", DtmDeployFragmentCommand.nextLaunch(5000).getDeployOptions().get("enginename"));

        // From here on the JVM plays engine1; its notifiers are kept so the last test can stop it.
        System.setProperty("com.kabira.platform.engine.name", "engine1");
        System.setProperty("com.tibco.ep.dtm.cachedEngine", "true");
        engine1 = Manager.addComponentsAtRuntime(components);
    }

    static String audit(final String options, final String vmOptions) {
        // Uses the first live CachedEngineNotifier, which is engine1's as long as no test has
        // added another ahead of it.
        return ManagedObject.extent(CachedEngineNotifier.class, LockMode.NOLOCK).get(0).audit(options, vmOptions);
    }

    @Test
    void cachedEngineStartRegistersAnIdleEngineInTheDtmContainerOnly() throws Exception {
        assertEquals(1, CachedEngineDeployManager.idleCachedEngineCount());

        // In another container, adding the components again must not register a second idle
        // engine; the finally block restores the container for later tests.
        CachedEngineDeployManager.setContainer("other");
        try {
            Manager.addComponentsAtRuntime(components);
            assertEquals(1, CachedEngineDeployManager.idleCachedEngineCount());
        } finally {
            CachedEngineDeployManager.setContainer("tibco/dtm");
        }
    }

    @Test
    void deployOptionsAuditAgainstTheLaunchOptions() {
        // suspend=false is allowed and detach=true matches the launch. Refused options are
        // reported one per line, in the order given.
        assertEquals("", audit("suspend=false|detach=true", ""));
        assertEquals("option suspend is not supported when deploying into a cached engine\n"
                        + "option enginename is not supported when deploying into a cached engine\n"
                        + "option reset is not supported when deploying into a cached engine\n",
                audit("suspend=true|enginename=engine9|reset=true", ""));
        assertEquals("deploy option detach=false does not match the cached engine's detach=true\n",
                audit("detach=false", ""));
        // A deploy option absent from the launch options is refused even when its value is
        // harmless; each one gets its own line.
        assertEquals("deploy option a=1 was not used to launch the cached engine\n"
                        + "deploy option b=2 was not used to launch the cached engine\n",
                audit("a=1|b=2", ""));
    }

    @Test
    void jvmOptionsAuditAgainstTheLaunchOptions() {
        // -Xmx256m matches the launch. Class path, agent and -D system property options are
        // accepted although engine1 was not launched with them.
        assertEquals("", audit("", "-Xmx256m###-cp /app###-agentlib:jdwp=transport=dt_socket###-Dgreeting=hi"));
        // -enableassertions and -da are accepted against a launch with -ea and -disableassertions,
        // so the long and short forms count as the same option.
        assertEquals("", audit("", "-enableassertions###-da"));
        assertEquals("option -Dlogback.configurationFile=x.xml is not supported when deploying into a cached engine\n",
                audit("", "-Dlogback.configurationFile=x.xml"));
        // The refusal lists the launch JVM options inside brackets, separated by spaces.
        assertEquals("JVM option -Xss4m does not match the cached engine's JVM options [ -ea -disableassertions -Xmx256m ]\n",
                audit("", "-Xss4m"));
    }

    @Test
    void auditCountsALaunchOrAnAuditFailure() {
        // Earlier tests may already have audited, so only differences are checked: one clean audit
        // adds a launch, and the two refused audits add two audit failures.
        final StatisticsNotifier statistics = CachedEngineManager.get().getStatisticsNotifier();
        final CachedEngineStatistics before = statistics.getStatistics();

        audit("", "");
        audit("reset=true", "");
        audit("", "-Xss4m");
        final CachedEngineStatistics after = statistics.getStatistics();
        assertEquals(1, after.numberLaunches - before.numberLaunches);
        assertEquals(2, after.numberAuditFails - before.numberAuditFails);
    }

    /**
     * Its class initialization is the first thing a FragmentLauncher does with a target.
     */
    static final CountDownLatch TARGET_LOADED = new CountDownLatch(1);

    /**
     * Target's static initializer releases the latch, so a released latch proves the class was
     * initialized.
     */
    static class Target {
        static {
            TARGET_LOADED.countDown();
        }
    }

    /**
     * The subclass reports that it launched the target itself. The deploy must hand it the
     * application parameters unchanged and must never initialize Target, which the 500 ms wait on
     * the latch confirms.
     */
    @Test
    void fragmentDeployThatLaunchesTheTargetItselfStartsNoFragmentLauncher() throws Exception {
        final String[][] handled = new String[1][];
        final CachedEngineNotifier notifier = new CachedEngineNotifier(true) {
            @Override
            public TargetLaunchStatus fragmentDeploy(final String[] applicationParameters) {
                handled[0] = applicationParameters;
                return TargetLaunchStatus.TargetLaunched;
            }
        };

        notifier.deploy(Target.class.getName(), "", "", new String[] {"a", "b"});
        assertArrayEquals(new String[] {"a", "b"}, handled[0]);
        assertFalse(TARGET_LOADED.await(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Runs last because it stops engine1, which the other tests use. While the node is running, a
     * stopped cached engine is replaced by a launch of engine2, and no engine is idle until it
     * starts. Once the node is stopping, stopping engine2 must produce no launch within 500 ms.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void stoppedCachedEngineIsReplacedWhileTheNodeRuns() throws Exception {
        Manager.stop(engine1);
        assertEquals("engine2", DtmDeployFragmentCommand.nextLaunch(5000).getDeployOptions().get("enginename"));
        assertEquals(0, CachedEngineDeployManager.idleCachedEngineCount());

        System.setProperty("com.kabira.platform.engine.name", "engine2");
        final List<Notifier> engine2 = Manager.addComponentsAtRuntime(components);
        NodeProperties.setValue("NodeState", "stopping");
        Manager.stop(engine2);
        assertNull(DtmDeployFragmentCommand.nextLaunch(500));
    }
}
