// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

/**
 * Lock taken on objects read from shared memory. Locks are not modelled in the stand-in.
 */
public enum LockMode {
    NOLOCK,
    WRITELOCK
}
