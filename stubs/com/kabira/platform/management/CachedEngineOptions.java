// Stand-in for the node runtime (the host), which cannot be had here.
package com.kabira.platform.management;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The cached engine defaults file, {@code <home>/cachedengine.defaults}: one option a line,
 * blank and '#' lines skipped; a line starting with '-' is a JVM option, any other a deploy
 * option name=value.
 */
public class CachedEngineOptions {
    private final Map<String, String> m_deployOptions = new LinkedHashMap<>();
    private final Set<String> m_jvmOptions = new LinkedHashSet<>();

    /**
     * No options.
     */
    public CachedEngineOptions() {
    }

    /**
     * The options of the defaults file in home; none when there is no file.
     */
    public CachedEngineOptions(final String home) {
        final File file = new File(home, "cachedengine.defaults");
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("-")) {
                    m_jvmOptions.add(line);
                } else {
                    final int index = line.indexOf('=');
                    m_deployOptions.put(line.substring(0, index), line.substring(index + 1));
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Map<String, String> getDeployOptions() {
        return m_deployOptions;
    }

    public Set<String> getJVMOptions() {
        return m_jvmOptions;
    }
}
