// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.engine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's record of its engines; the stand-in logs what it is told.
 */
public final class Engine {
    private static final Logger LOGGER = LoggerFactory.getLogger(Engine.class);

    private Engine() {
    }

    public static void deployedToCachedEngine(final String engineName) {
        LOGGER.info("engine {} deployed as a cached engine", engineName);
    }

    public static void setClassPath(final String engineName, final String classPath) {
        LOGGER.info("engine {} class path: {}", engineName, classPath);
    }
}
