// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.annotation;

/**
 * Names a key of a managed class and the fields it is made of.
 */
public @interface Key {
    String name();

    String[] fields();
}
