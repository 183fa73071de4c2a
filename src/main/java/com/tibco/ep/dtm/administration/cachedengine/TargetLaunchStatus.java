/*
 * Result of a launch attempt: either the target is unsupported or it was launched.
 */
package com.tibco.ep.dtm.administration.cachedengine;

public enum TargetLaunchStatus {
    UnsupportedTarget,

    TargetLaunched
}
