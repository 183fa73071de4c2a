// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

/**
 * Holder of a value returned through a parameter.
 */
public class OutParameter<T> {
    private T m_value;

    public T getValue() {
        return m_value;
    }

    public void setValue(final T value) {
        m_value = value;
    }
}
