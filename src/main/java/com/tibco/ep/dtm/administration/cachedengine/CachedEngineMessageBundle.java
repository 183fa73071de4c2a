/*
 * Message templates for the cached engine's option audit, class path, component and deploy
 * failures, each formatted with MessageFormat by the callers; the static block passes this class
 * to MessageBundle.initializeMessages on first load.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle file for Cached Engine admin package.
 */
class CachedEngineMessageBundle extends MessageBundle {
    /**
     * Takes one argument, the rejected option name or system property.
     */
    public static String DEPLOY_OPTION_NOT_SUPPORTED;
    public static String DEPLOY_OPTION_MISMATCH;
    public static String JVM_OPTION_MISMATCH;
    public static String OPTION_MISSING;

    public static String CANNOT_ADD_CLASSPATH_ELEMENT;
    public static String FIND_RESOURCES_FAILED;
    public static String COMPONENT_LOAD_FAILURE;

    public static String DEPLOY_FAILURE;

    static
    {
        MessageBundle.initializeMessages(CachedEngineMessageBundle.class);
    }
}
