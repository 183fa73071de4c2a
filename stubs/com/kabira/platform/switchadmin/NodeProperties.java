// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's properties, such as {@code NodeState}, as the host's part sets them.
 */
public final class NodeProperties {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private NodeProperties() {
    }

    public static void setValue(final String name, final String value) {
        VALUES.put(name, value);
    }

    public static void getValue(final String name, final OutParameter<String> value) {
        value.setValue(VALUES.get(name));
    }
}
