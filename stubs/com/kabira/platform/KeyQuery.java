// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform;

import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.Map;

/**
 * Finds the live object of a class whose key fields hold the defined values.
 */
public class KeyQuery<T> {
    private final Class<T> m_class;
    private KeyFieldValueList m_values;

    KeyQuery(final Class<T> cls) {
        m_class = cls;
    }

    public void defineQuery(final KeyFieldValueList values) {
        m_values = values;
    }

    /**
     * @return the matching live object, or null.
     */
    public T getSingleResult(final LockMode lockMode) {
        for (final T candidate : ManagedObject.extent(m_class, lockMode)) {
            if (matches(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the matching live object, created through the constructor whose parameters carry
     * {@link KeyField} when there is none.
     */
    public T getOrCreateSingleResult(final LockMode lockMode, final KeyFieldValueList additional) {
        // The additional values are never used here, so a created object holds only the key
        // values; the real key query also assigns the additional fields to an object it creates.
        T result = getSingleResult(lockMode);
        if (result == null) {
            result = create();
            ManagedObject.register(result);
        }
        return result;
    }

    private boolean matches(final T candidate) {
        try {
            for (final Map.Entry<String, Object> value : m_values.m_values.entrySet()) {
                final Field field = m_class.getDeclaredField(value.getKey());
                field.setAccessible(true);
                if (!value.getValue().equals(field.get(candidate))) {
                    return false;
                }
            }
            return true;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private T create() {
        for (final Constructor<?> constructor : m_class.getDeclaredConstructors()) {
            final Parameter[] parameters = constructor.getParameters();
            if (parameters.length == 0 || !parameters[0].isAnnotationPresent(KeyField.class)) {
                continue;
            }
            final Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                args[i] = m_values.m_values.get(parameters[i].getAnnotation(KeyField.class).fieldName());
            }
            try {
                constructor.setAccessible(true);
                return m_class.cast(constructor.newInstance(args));
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no key field constructor in " + m_class.getName());
    }
}
