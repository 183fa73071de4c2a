// Stand-in for the node runtime (the host), which cannot be had here.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Base of message bundles: their public static String fields are messages.
 */
public abstract class MessageBundle {

    /**
     * Sets each public static String field of the bundle from the key of the same name in
     * {@code <ClassName>.properties} beside the class.
     */
    public static void initializeMessages(final Class<?> bundle) {
        final Properties messages = new Properties();
        try (InputStream in = bundle.getResourceAsStream(bundle.getSimpleName() + ".properties")) {
            messages.load(in);
            for (final Field field : bundle.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    field.set(null, messages.getProperty(field.getName()));
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
