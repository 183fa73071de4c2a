// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.management;

import java.nio.file.Path;

/**
 * The installation that management commands run from.
 */
public class DtmContext {
    final Path m_productHome;

    public DtmContext(final Path productHome) {
        m_productHome = productHome;
    }
}
