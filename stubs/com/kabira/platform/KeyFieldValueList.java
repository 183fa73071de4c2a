// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key field names and the values a key query looks for.
 */
public class KeyFieldValueList {
    final Map<String, Object> m_values = new LinkedHashMap<>();

    public void add(final String fieldName, final Object value) {
        m_values.put(fieldName, value);
    }
}
