// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.internal;

/**
 * Marks a method that runs on the engine holding its object. In the stand-in every engine is
 * this JVM, so the call simply runs.
 */
public @interface Pinned {
}
