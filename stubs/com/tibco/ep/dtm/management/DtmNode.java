// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.management;

/**
 * A node that management commands address.
 */
public class DtmNode {
    final String m_name;
    final DtmContext m_context;

    public DtmNode(final String name, final DtmContext context) {
        m_name = name;
        m_context = context;
    }
}
