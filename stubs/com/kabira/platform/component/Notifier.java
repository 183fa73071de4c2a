// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.component;

/**
 * A component's notifier: the component manager calls its phases.
 */
public abstract class Notifier {

    protected void postConfigurationInitialize() {
    }

    protected void postApplicationConfigurationInitialize() {
    }

    protected void postConfigurationTerminate() {
    }
}
