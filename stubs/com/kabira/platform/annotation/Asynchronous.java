// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.annotation;

/**
 * Marks a method that the host runs in a later transaction. In the stand-in the call runs at
 * once, on the caller's thread.
 */
public @interface Asynchronous {
}
