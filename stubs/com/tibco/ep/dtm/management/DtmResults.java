// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.management;

/**
 * The results of a management command.
 */
public class DtmResults {
    private final String m_text;

    public DtmResults(final String text) {
        m_text = text;
    }

    public String prettyPrint() {
        return m_text;
    }
}
