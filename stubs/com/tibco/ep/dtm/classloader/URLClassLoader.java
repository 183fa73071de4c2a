// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.classloader;

import java.net.URL;

/**
 * The engines' system class loader ({@code -Djava.system.class.loader=...}), to which a deploy
 * adds class path entries.
 */
public class URLClassLoader extends java.net.URLClassLoader {

    public URLClassLoader(final ClassLoader parent) {
        super(new URL[0], parent);
    }

    @Override
    public void addURL(final URL url) {
        super.addURL(url);
    }
}
