// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * The engine's logging; it hands on to logback.
 */
public final class LoggingManager {
    private static final LoggingManager MANAGER = new LoggingManager();

    private LoggingManager() {
    }

    public static LoggingManager getManager() {
        return MANAGER;
    }

    /**
     * Reconfigures logback from logback-test.xml, or else logback.xml, found through the system
     * class loader.
     */
    public void reinitCachedEngineLogging() {
        final ClassLoader loader = ClassLoader.getSystemClassLoader();
        URL configuration = loader.getResource("logback-test.xml");
        if (configuration == null) {
            configuration = loader.getResource("logback.xml");
        }
        if (configuration == null) {
            return;
        }
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        context.reset();
        try {
            configurator.doConfigure(configuration);
        } catch (final JoranException e) {
            throw new IllegalStateException(e);
        }
    }
}
