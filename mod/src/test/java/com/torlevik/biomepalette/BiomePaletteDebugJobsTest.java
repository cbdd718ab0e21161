package com.torlevik.biomepalette;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Biome Palette's debug tracing, played from the start by typed actions. The traced topics are read as the
 * program starts, so each case starts a program of its own (and opens no world in this one).
 */
class BiomePaletteDebugJobsTest {

    @Test
    void aDebugTopicListedTwiceIsTracedAndThePaintStillReachesTheClient() throws Exception {
        // The child runs under the same -javaagent as this JVM. orElseThrow fails the case when
        // there is none.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        // Listing recv twice is the case under check. The seed is fixed at 1.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                agent, "-Dbiomepalette.debug=recv,recv", "-Dstandin.seed=1", "-cp", System.getProperty("java.class.path"),
                "standin.Host").redirectErrorStream(true).start();
        // This is the child's standard input: one typed action per line, ending in quit. Closing
        // it ends the input.
        try (var in = p.getOutputStream()) {
            in.write(String.join("\n", "give biomepalette:biome_brush", "sneak on", "use", "type swamp", "click 205 116",
                    "click 440 272", "sneak off", "setblock 0 64 0 minecraft:grass_block", "tp 0 65 3", "use 0 64 0",
                    "tick", "show 0 64 0", "quit", "").getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so a full pipe cannot stall the child.
        // redirectErrorStream merges its errors into the same stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertTrue(out.contains("[recv] chunk 0,0 <- 1 entries") && out.contains("tint layer 0: 6A7039"), out);
    }
}
