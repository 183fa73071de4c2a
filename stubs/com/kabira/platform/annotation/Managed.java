// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.annotation;

/**
 * Marks a class whose objects live in shared memory.
 */
public @interface Managed {
}
