// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.discovery;

import com.kabira.platform.OutParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nodes' discovery service properties, as the host's part sets them.
 */
public final class DiscoveryService {
    private static final Map<String, Map<String, String>> SERVICE_PROPERTIES = new ConcurrentHashMap<>();

    private DiscoveryService() {
    }

    /**
     * Discovery failed.
     */
    public static class DiscoveryException extends Exception {
    }

    public static void setServiceProperties(final String nodeName, final Map<String, String> properties) {
        SERVICE_PROPERTIES.put(nodeName, properties);
    }

    /**
     * @return false when the node has no service properties.
     */
    public static boolean getServiceProperties(
            final String nodeName,
            final OutParameter<String[]> names,
            final OutParameter<String[]> values) throws DiscoveryException {
        final Map<String, String> properties = SERVICE_PROPERTIES.get(nodeName);
        if (properties == null) {
            return false;
        }
        names.setValue(properties.keySet().toArray(new String[0]));
        values.setValue(properties.values().toArray(new String[0]));
        return true;
    }
}
