// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.management;

/**
 * Receives the progress of a management command.
 */
public interface IDtmProgress {
    void start();

    void status(String source, String message);

    void results(DtmResults results);

    void complete();
}
