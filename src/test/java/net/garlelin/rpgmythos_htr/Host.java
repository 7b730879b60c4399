/*
 * Shared helper for the script tests. run wipes the world and config folders, feeds the script to
 * Launcher.run with System.out captured, and returns everything printed; has and after then search
 * that text.
 */
package net.garlelin.rpgmythos_htr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.Launcher;

/** Runs a script of console lines through the stand-in launcher in a fresh server folder and returns what it printed. */
final class Host {
    private Host() {
    }

    /**
     * hardcore is passed straight to Launcher.run; neoforge below always runs with it on.
     */
    static String run(String platform, boolean hardcore, String script) throws Exception {
        // Paths are relative to the working directory. Wiping them makes each run start with no
        // saved data, so a restart only sees what the same script saved.
        for (String dir : new String[] {"world", "config"}) {
            if (!Files.exists(Path.of(dir))) continue;
            try (Stream<Path> files = Files.walk(Path.of(dir))) {
                // Reverse order lists children before their parents, so each directory is empty by
                // the time it is deleted. The IOException is wrapped because the lambda cannot
                // throw it.
                files.sorted(Comparator.reverseOrder()).forEach(f -> {
                    try {
                        Files.delete(f);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so output printed right before a launcher exception is still captured.
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.run(platform, hardcore, new BufferedReader(new StringReader(script)));
        } finally {
            // Restoring in finally keeps a failing run from leaving System.out redirected for
            // later tests.
            System.setOut(old);
        }
        return out.toString();
    }

    static void has(String out, String... parts) {
        // Each fragment may appear anywhere in out; a failure prints the whole output.
        for (String p : parts) assertTrue(out.contains(p), () -> "missing " + p + " in\n" + out);
    }

    static String neoforge(String script) throws Exception {
        return run("neoforge", true, script);
    }

    /** The text after the last "> line" echo of the given console line, up to the next echo. */
    static String after(String out, String line) {
        // A line never echoed gives i = -1, and substring then throws. For "> a\nx\n> b\n" and
        // line "a", i is 0 and end is 5, giving "> a\nx".
        int i = out.lastIndexOf("> " + line + "\n");
        int end = out.indexOf("\n> ", i + 1);
        return out.substring(i, end < 0 ? out.length() : end);
    }
}
