// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.component;

import com.kabira.platform.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Component manager: loads the notifiers that {@code ast.properties} files name under
 * {@code notifiers} (comma-separated class names) and runs their phases, each phase a host call
 * that commits when it ends.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * Loads components at run time: both initialization phases, back to back.
     *
     * @return the loaded notifiers, for a later {@link #stop}.
     */
    public static List<Notifier> addComponentsAtRuntime(final List<URL> components) throws ComponentException {
        final List<Notifier> notifiers = initialize(components);
        start(notifiers);
        return notifiers;
    }

    /**
     * Creates the notifiers through the system class loader and runs postConfigurationInitialize.
     * At a node start configuration is applied after this and before {@link #start}.
     */
    public static List<Notifier> initialize(final List<URL> components) throws ComponentException {
        final List<Notifier> notifiers = new ArrayList<>();
        for (final URL component : components) {
            final Properties properties = new Properties();
            try (InputStream in = component.openStream()) {
                properties.load(in);
            } catch (final IOException e) {
                throw new ComponentException("cannot read " + component + ": " + e);
            }
            for (final String className : properties.getProperty("notifiers", "").split(",")) {
                try {
                    final Constructor<?> constructor = ClassLoader.getSystemClassLoader()
                            .loadClass(className.trim()).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    notifiers.add((Notifier) constructor.newInstance());
                } catch (final ReflectiveOperationException | ClassCastException e) {
                    throw new ComponentException("cannot create notifier " + className + ": " + e);
                }
            }
        }
        run(notifiers, Notifier::postConfigurationInitialize);
        return notifiers;
    }

    public static void start(final List<Notifier> notifiers) {
        run(notifiers, Notifier::postApplicationConfigurationInitialize);
    }

    public static void stop(final List<Notifier> notifiers) {
        run(notifiers, Notifier::postConfigurationTerminate);
    }

    private static void run(final List<Notifier> notifiers, final Consumer<Notifier> phase) {
        notifiers.forEach(phase);
        Transaction.commit();
    }
}
