// The host's part of a node, played in one JVM over the stand-in host in stubs/ (see README.md).

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Manager;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.ktvmadmin.CachedEngineDeployManager;
import com.kabira.platform.osstats.CachedEngineStatistics;
import com.kabira.platform.osstats.CachedEngineStatisticsNotifier;
import com.kabira.platform.switchadmin.CachedEngineSettings;
import com.kabira.platform.switchadmin.CachedEngineStartupWait;
import com.kabira.platform.switchadmin.NodeProperties;
import com.kabira.platform.switchadmin.OperationFailed;
import com.tibco.ep.dtm.management.DtmDeployFragmentCommand;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts node A's administration engine with the cached engine component, becomes the first
 * cached engine it launches, and sends that engine a deploy.
 * <p>
 * Usage: {@code CachedEngineExample <settings> <target> [<deploy options> [<JVM options> [<app args>...]]]},
 * where settings is {@code name=value[,name=value]}, deploy options are '|'-separated and JVM
 * options '###'-separated.
 */
public class CachedEngineExample {

    /**
     * Plays node A in one JVM, in three stages. First the administration engine starts the
     * component and must launch a cached engine within 10 seconds. Then the same JVM switches its
     * identity to the launched engine and adds the components again. Finally it deploys args[1]
     * into that engine. The exit code is 2 when fewer than two arguments are given. It is 1 when a
     * setting is refused, when no engine is launched, or when the deploy returns messages.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CachedEngineExample <settings> <target> [<deploy options> [<JVM options> [<app args>...]]]");
            System.exit(2);
        }

        // 1. node A's administration engine
        System.setProperty("com.kabira.platform.node.name", "A");
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        System.setProperty("com.tibco.ep.dtm.product.home", System.getProperty("user.dir"));
        // The node is marked running before the component loads; CachedEngineTest shows that once
        // the node is stopping, a stopped cached engine is no longer replaced.
        NodeProperties.setValue("NodeState", "running");
        // The container must be "tibco/dtm": CachedEngineTest shows that in any other container no
        // idle cached engine is registered.
        CachedEngineDeployManager.setContainer("tibco/dtm");
        // Every ast.properties visible to the system class loader lists components to load; the
        // same list is loaded again later, for the cached engine.
        final List<URL> components = Collections.list(ClassLoader.getSystemClassLoader().getResources("ast.properties"));
        final List<Notifier> administration = Manager.initialize(components);
        // Settings can only be applied between initialize, which must have created the single
        // settings object (get(0) throws if there is none), and start, which launches the pool
        // with them.
        final CachedEngineSettings settings = ManagedObject.extent(CachedEngineSettings.class, LockMode.WRITELOCK).get(0);
        // Each setting is a name=value pair; a limit of 2 keeps any further '=' in the value. An
        // entry without '=' yields a one-element array, so nameValue[1] throws
        // ArrayIndexOutOfBoundsException, which is not caught.
        for (final String setting : args[0].split(",")) {
            final String[] nameValue = setting.split("=", 2);
            try {
                settings.setValue(nameValue[0], nameValue[1]);
            } catch (final OperationFailed e) {
                // The reason names the refused input, e.g. "invalid engine pool size: abc" or
                // "unknown cached engine setting: poolSize".
                System.out.println("configuration refused: " + e.reason);
                System.exit(1);
            }
        }
        Manager.start(administration);
        // Blocks up to 10 000 ms for the first launch request the component sends; null means none
        // arrived in time.
        final DtmDeployFragmentCommand launch = DtmDeployFragmentCommand.nextLaunch(10_000);
        // The report runs before the null check, so the startup wait and statistics are printed
        // even when no engine was launched.
        report("System::administration");
        if (launch == null) {
            System.out.println("no cached engine was launched");
            System.exit(1);
        }

        // 2. the cached engine just launched
        final String engineName = launch.getDeployOptions().get("enginename");
        // The engine name and the cached-engine flag must both change before the components are
        // added again, so the second start runs as the cached engine and not as the administration
        // engine.
        System.setProperty("com.kabira.platform.engine.name", engineName);
        System.setProperty("com.tibco.ep.dtm.cachedEngine", "true");
        Manager.addComponentsAtRuntime(components);
        report(engineName);

        // 3. the deploy request; once deployed the fragment runs and ends the process
        final String messages = CachedEngineDeployManager.deploy(
                args[1],
                args.length > 2 ? args[2] : "",
                args.length > 3 ? args[3] : "",
                Arrays.copyOfRange(args, Math.min(4, args.length), args.length));
        // An empty string means the deploy was accepted; otherwise each refusal takes one line,
        // e.g. "option reset is not supported when deploying into a cached engine".
        if (!messages.isEmpty()) {
            System.out.print("deploy refused:\n" + messages);
            report(engineName);
            System.exit(1);
        }
    }

    /**
     * Prints every live startup wait and statistics object under the given engine name, reading
     * without locks; if none exist yet it prints nothing.
     */
    private static void report(final String engineName) {
        for (final CachedEngineStartupWait wait : ManagedObject.extent(CachedEngineStartupWait.class, LockMode.NOLOCK)) {
            System.out.println(engineName + ": startupWait " + wait.startupWait());
        }
        for (final CachedEngineStatisticsNotifier notifier : ManagedObject.extent(CachedEngineStatisticsNotifier.class, LockMode.NOLOCK)) {
            final CachedEngineStatistics s = notifier.getStatistics();
            System.out.printf("%s: statistics configured=%d idle=%d inUse=%d launches=%d auditFails=%d cacheFullFails=%d%n",
                    engineName, s.numberConfigured, s.numberIdle, s.numberInUse, s.numberLaunches,
                    s.numberAuditFails, s.numberCacheFullFails);
        }
    }
}
