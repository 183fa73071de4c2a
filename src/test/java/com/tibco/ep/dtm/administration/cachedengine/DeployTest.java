/*
 * Runs CachedEngineExample in a child JVM for each test, because a deploy into a cached engine
 * ends the process. runExample builds the java command on this JVM's class path with a pool of one
 * and the defaults file ignored, and returns the merged output and exit code. compile writes a
 * source under the test's temporary folder and compiles it into a named subfolder there, so the
 * deployed classes are reachable only through the deploy's -cp JVM option. One test deploys a
 * class together with a component and a logback configuration; the other deploys a jar whose main
 * throws.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy into a cached engine ends its process, so each test runs the example as a node of
 * its own, in a child JVM.
 */
class DeployTest {
    /**
     * The child JVM and the compiler both use this class path, so they can see the example, the
     * stubs and the logging libraries.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path");

    @TempDir
    Path dir;

    /**
     * The example's output and exit code.
     */
    record Run(String output, int exitCode) {
    }

    static Run runExample(final String... args) throws IOException, InterruptedException {
        // Fixed arguments come first; the caller's arguments follow them as target, deploy
        // options, JVM options and application arguments.
        final List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xshare:off", "-ea",
                "-Djava.system.class.loader=com.tibco.ep.dtm.classloader.URLClassLoader",
                "-cp", CLASS_PATH, "CachedEngineExample", "enginePoolSize=1,ignoreDefaultsFile=true"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard error is merged into standard output, and the whole output is read before
        // waitFor. That output is then available as the failure message if the process does not
        // finish within 60 seconds.
        final String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return new Run(output, process.exitValue());
    }

    /**
     * Compiles a class into a folder outside the project.
     */
    Path compile(final String folder, final String className, final String source) throws IOException {
        // All sources share one src folder; compiling a second class with the same name overwrites
        // the first source.
        final Path sourceFile = Files.createDirectories(dir.resolve("src")).resolve(className + ".java");
        Files.writeString(sourceFile, source);
        final Path classes = Files.createDirectories(dir.resolve(folder));
        // Null streams make the compiler use the standard streams; a return value of 0 means
        // compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", CLASS_PATH, "-d", classes.toString(), sourceFile.toString()));
        return classes;
    }

    @Test
    void deployRunsTheTargetWithItsClassPathPropertiesComponentsAndLogging() throws Exception {
        final Path app = compile("app", "Hello", """
                public class Hello {
                    public static void main(String[] args) {
                        System.out.println("args " + String.join(",", args) + " greeting " + System.getProperty("greeting"));
                        org.slf4j.LoggerFactory.getLogger(Hello.class).info("hello");
                    }
                }""");
        // Compiled into the same app folder; its printed line shows that a component listed in the
        // deployed ast.properties was started.
        compile("app", "AppNotifier", """
                public class AppNotifier extends com.kabira.platform.component.Notifier {
                    protected void postApplicationConfigurationInitialize() {
                        System.out.println("app component started");
                    }
                }""");
        // ast.properties and logback.xml sit beside the classes, so they are found through the
        // deploy's class path; the "APP" prefix proves the deployed logging configuration is the
        // one in use.
        Files.writeString(app.resolve("ast.properties"), "notifiers = AppNotifier\n");
        Files.writeString(app.resolve("logback.xml"), """
                <configuration>
                  <appender name="OUT" class="ch.qos.logback.core.ConsoleAppender">
                    <encoder><pattern>APP %msg%n</pattern></encoder>
                  </appender>
                  <root level="INFO"><appender-ref ref="OUT"/></root>
                </configuration>""");

        // Deploy options are empty; the JVM options, separated by '###', add the app folder to the
        // class path and set greeting=hi; "one" and "two" are the application arguments.
        final Run run = runExample("Hello", "", "-cp " + app + "###-Dgreeting=hi", "one", "two");
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("app component started\n"), run.output());
        assertTrue(run.output().contains("args one,two greeting hi\nAPP hello\n"), run.output());
    }

    @Test
    void jarTargetWhoseMainThrowsExitsWithMinusOne() throws Exception {
        final Path classes = compile("boom", "Boom", """
                public class Boom {
                    public static void main(String[] args) {
                        System.out.println("boom main");
                        throw new IllegalStateException("boom");
                    }
                }""");
        // The jar holds only the manifest and Boom.class; Main-Class names the class to run when
        // the jar is the deploy target.
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Boom");
        final Path jar = dir.resolve("boom.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Boom.class"));
            out.write(Files.readAllBytes(classes.resolve("Boom.class")));
        }

        final Run run = runExample(jar.toString(), "", "-cp " + jar);
        // On POSIX systems only the low 8 bits of an exit status are kept, so an exit code of -1
        // reads as 255.
        assertEquals(255, run.exitCode(), run.output());
        assertTrue(run.output().contains("boom main\n"), run.output());
    }
}
