// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.switchadmin;

/**
 * An admin command failed for the reason given.
 */
public class OperationFailed extends Exception {
    public String reason;
}
