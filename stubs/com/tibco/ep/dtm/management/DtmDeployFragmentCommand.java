// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The deploy command. Starting an engine's JVM is the host's work and is not rebuilt: the
 * stand-in reports the request through its progress monitor and records it as a launch.
 */
public class DtmDeployFragmentCommand {
    private static final BlockingQueue<DtmDeployFragmentCommand> LAUNCHES = new LinkedBlockingQueue<>();

    /**
     * Kind of fragment deployed.
     */
    public enum FragmentType {
        JAVA
    }

    private final FragmentType m_fragmentType;
    private final String m_target;
    private final DtmNode m_node;
    private List<String> m_executionOptions = new ArrayList<>();
    private Map<String, String> m_deployOptions;

    public DtmDeployFragmentCommand(final FragmentType fragmentType, final String target, final DtmNode node) {
        m_fragmentType = fragmentType;
        m_target = target;
        m_node = node;
    }

    public void setExecutionOptions(final List<String> executionOptions) {
        m_executionOptions = executionOptions;
    }

    public void execute(final Map<String, String> deployOptions, final IDtmProgress progress) {
        m_deployOptions = deployOptions;
        progress.start();
        progress.status(m_node.m_name, "deploy " + m_fragmentType + " fragment " + m_target + " on node "
                + m_node.m_name + " from " + m_node.m_context.m_productHome);
        deployOptions.forEach((name, value) -> progress.status(m_node.m_name, "deploy option " + name + "=" + value));
        m_executionOptions.forEach(option -> progress.status(m_node.m_name, "JVM option " + option));
        progress.results(new DtmResults(m_node.m_name + ": launch of engine " + deployOptions.get("enginename") + " requested"));
        progress.complete();
        LAUNCHES.add(this);
    }

    public void waitForCompletion() {
        // execute() has completed before it returns
    }

    /**
     * Waits for the next launch that a deploy command requested.
     *
     * @return the command, or null when none came in time.
     */
    public static DtmDeployFragmentCommand nextLaunch(final long timeoutMillis) throws InterruptedException {
        return LAUNCHES.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public Map<String, String> getDeployOptions() {
        return m_deployOptions;
    }

    public List<String> getExecutionOptions() {
        return m_executionOptions;
    }
}
