package net.garlelin.rpgmythos_htr;

import static net.garlelin.rpgmythos_htr.Host.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** One test per job of the Sponge plugin, run through the stand-in host as a user would. */
class SpongeJobsTest {
    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), () -> "missing " + p + " in\n" + out);
    }

    private static String sponge(String script) throws Exception {
        return Host.run("sponge", true, script);
    }

    @Test
    void s1GreetAndWaveNeedThePermission() throws Exception {
        String out = sponge("join Alice op\njoin Bob\n/greet Alice\n/wave Bob\nas Alice /wave Dave\nas Bob /greet Carol\ntick 40\n");
        has(after(out, "/greet Alice"), "[console] <aqua>Hello <bold>Alice</bold>!");
        has(after(out, "/wave Bob"), "[console] <aqua>Hello <bold>Bob</bold>!");
        has(after(out, "as Alice /wave Dave"), "[chat Alice] <aqua>Hello <bold>Dave</bold>!");
        has(after(out, "as Bob /greet Carol"), "[chat Bob] <red>Unknown or incomplete command");
        int constructed = out.indexOf("[Plugin] Constructing rpgmythos_htr");
        int loaded = out.indexOf("No ghost save file found. Starting fresh.");
        int saved = out.indexOf("Saved 0 ghosts and 0 pending revivals to disk.");
        assertTrue(constructed >= 0 && constructed < loaded && loaded < saved, out);
    }

    @Test
    void s2ReincarnateRepliesForPlayersThatAreNoGhosts() throws Exception {
        String out = sponge("join Bob\n/reincarnate Bob\n/reincarnate Zed\ntick 2\n");
        has(after(out, "tick 2"), "[console] <yellow>Bob is not a tracked ghost.", "[console] <red>No such player: Zed");
    }
}
