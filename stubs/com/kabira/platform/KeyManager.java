// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

/**
 * Makes key queries on a managed class.
 */
public class KeyManager<T> {

    /**
     * @param keyName the key; the stand-in matches the fields named by the query's values.
     */
    public KeyQuery<T> createKeyQuery(final Class<T> cls, final String keyName) {
        return new KeyQuery<>(cls);
    }
}
