// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.component;

/**
 * A component could not be loaded.
 */
public class ComponentException extends Exception {

    public ComponentException(final String message) {
        super(message);
    }
}
