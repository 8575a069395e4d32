/*
 * Checks that enabling copies config.yml and messages.yml byte for byte from the test classpath
 * into plugins/OptimizationCore. It also checks that the engine's start line is logged on the 60th
 * scheduler tick and not before.
 */
package ru.caltanex.optimizationcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {

    @Test
    void enableWritesDefaultFilesAndStartsTheEngineAfter60Ticks() throws Exception {
        for (String name : new String[] {"config.yml", "messages.yml"}) {
            byte[] inJar = Files.readAllBytes(Paths.get(getClass().getClassLoader().getResource(name).toURI()));
            assertArrayEquals(inJar, Files.readAllBytes(new File(plugins, "OptimizationCore/" + name).toPath()));
        }
        // 59 back-to-back ticks are one short, so the line must appear exactly on the next tick.
        ticks(59, 0);
        assertFalse(log.stream().anyMatch(line -> line.contains("запущен")));
        ticks(1, 0);
        assertTrue(log.stream().anyMatch(line -> line.contains("запущен")));
    }
}
