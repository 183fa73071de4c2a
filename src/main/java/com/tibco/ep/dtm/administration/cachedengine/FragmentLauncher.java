package com.tibco.ep.dtm.administration.cachedengine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that runs a fragment's main method.
 * <p>
 * Both outcomes of main() end the whole JVM through System.exit.
 */
class FragmentLauncher extends Thread {

    private final static Logger LOGGER = LoggerFactory.getLogger(FragmentLauncher.class);

    /**
     * main(...) class name or jar file path
     */
    private final String m_target;
    /**
     * Command-line parameters for the fragment to be launched
     */
    private final String[] m_applicationParameters;

    FragmentLauncher(final String target,
                     final String[] applicationParameters) {
        super();

        m_target = target;
        m_applicationParameters = applicationParameters;
    }

    @Override
    public void run() {
        LOGGER.debug("launching {}", m_target);

        // make this look like the "main" thread
        Thread.currentThread().setName("main");

        // use the system class loader
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

        // get and prepare the fragment's main(String[]) method
        final Method mainMethod = getMainMethod(m_target);
        // Lets main() be invoked even when its class is not public.
        mainMethod.setAccessible(true);

        // invoke the fragment's main(String[]) method
        try {
        	LOGGER.debug("invoking {}", m_target);

            // invoke main(...) & pass it the application parameters
            mainMethod.invoke(null, new Object[] { m_applicationParameters });

        	LOGGER.debug("{} returned", m_target);

            // we get here if main(...) returns
            System.exit(0);
        } catch (final Exception e) {
            LOGGER.warn("main exited with exception: " + e);
            System.exit(-1);
        }
    }

    /**
     * Find main(String[]) method.
     *
     * @param className the class name or a path to the stored jar file.
     * @return main method
     */
    private static Method getMainMethod(final String className) {
        final String mainClassName;

        // The suffix test is case-sensitive, so "app.JAR" is treated as a class name.
        if (className.endsWith(".jar")) {
            mainClassName = getMainClassNameFromJar(className);
        } else {
            mainClassName = className;
        }
        return getMainMethodFromClass(mainClassName);
    }

    /**
     * Load the Main-Class property from the manifest.
     *
     * @param jarFileName jar file name
     * @return the main class name of the jar file
     */
    private static String getMainClassNameFromJar(final String jarFileName) {
        final JarFile jarFile;
        try {
            jarFile = new JarFile(jarFileName);
        } catch (final IOException e) {
            throw new RuntimeException("open of jar file " + jarFileName +
                                       " failed: " + e);
        }

        final Manifest manifest;
        try (jarFile) {
            manifest = jarFile.getManifest();
        } catch (final IOException e) {
            throw new RuntimeException("reading manifest of " + jarFileName +
                                       " failed: " + e);
        }
        if (manifest == null) {
            throw new RuntimeException("reading manifest of " + jarFileName +
                                       " failed: no manifest found");
        }

        final Attributes as = manifest.getMainAttributes();
        if (as == null) {
            throw new RuntimeException("reading manifest of " + jarFileName +
                                       " failed: no main attributes found");
        }

        final String mainClassName = as.getValue("Main-Class");
        // An empty Main-Class is rejected the same way as a missing one.
        if (mainClassName == null || mainClassName.equals("")) {
            throw new RuntimeException("reading manifest of " + jarFileName +
                                       " failed: Main-Class attribute not found");
        }

        return mainClassName;
    }

    /**
     * Find a main(String[]) method in a class.
     *
     * @param className class to find main method in
     * @return main method
     */
    private static Method getMainMethodFromClass(final String className) {
        final Class<?> c;
        try {
            // Passing true runs the class's static initializers now, on this thread.
            c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException("class " + className + " not found");
        }

        Method m;
        try {
            // getMethod finds public methods only, inherited ones included, which is why
            // staticness is checked separately.
            m = c.getMethod("main", String[].class);
        } catch (final NoSuchMethodException e) {
            throw new RuntimeException("method " + className + ".main not found");
        }

        if (!Modifier.isStatic(m.getModifiers())) {
            throw new RuntimeException("method " + className + ".main is not marked static");
        }

        return m;
    }
}
