/*
 * Runs scripted hardcore deaths on both platforms and checks where each body ends up, as a
 * dimension and x y z to two decimals. One shared script spreads players a thousand blocks apart,
 * each over terrain arranged for one case; the NeoForge test appends cases F to L. The platforms
 * agree on A, B, C and E. They differ on D and I, where Sponge reports whole numbers and NeoForge
 * block centres, and on J.
 */
package net.garlelin.rpgmythos_htr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Where GroundSnapper.snap (mod) and CorpseFactory.snapToGround (plugin) put a corpse, phase by phase. */
class GroundRulesTest {
    /** Deaths laid out far apart, each set up for one search phase or safety rule. */
    private static final String DEATHS = """
            join A
            tp A 0.5 66 0.5
            setblock 1 64 1 stone
            join B
            tp B 1000.3 80 0.7
            join C
            fill 1998 65 -2 2002 65 2 stone
            tp C 2000.5 40 0.5
            join D
            fill 2998 -64 -2 3002 63 2 air
            tp D 3000.5 40 0.5
            join E
            tp E 4000.5 64 8.5
            unload 3999 8
            join I
            tp I 0.5 70 0.5 the_end
            fill 10 60 -1 12 60 1 stone the_end
            join J
            tp J 1000.5 70 0.5 the_end
            fill 1048 60 -1 1050 60 1 stone the_end
            """;
    /**
     * Single-letter names, iterated as chars, so each player name must be exactly one character.
     */
    private static final String NAMES = "ABCDEIJ";

    /**
     * Extra setup is appended before any kill. Then every named player is killed, 22 ticks pass,
     * and each body is looked at in the same order.
     */
    private static String deaths(String platform, String extra, String names) throws Exception {
        StringBuilder s = new StringBuilder(DEATHS + extra);
        for (char n : names.toCharArray()) s.append("kill ").append(n).append('\n');
        s.append("tick 22\n");
        for (char n : names.toCharArray()) s.append("look body:").append(n).append('\n');
        // Hardcore is on: in the non-hardcore run of NeoForgeJobsTest the player just dies and
        // drops the items, leaving no body to look at.
        return Host.run(platform, true, s.toString());
    }

    private static void at(String out, String name, String where) {
        String line = Host.after(out, "look body:" + name);
        // The failure message is built only on failure and shows the whole look output.
        assertTrue(line.contains(where), () -> name + " not at " + where + ":\n" + line);
    }

    @Test
    void groundSnapperSearchesNearbyThenTheColumnThenLoadedRingsThenSpawn() throws Exception {
        String out = deaths("neoforge", """
                join F
                fill 4999 318 -1 5001 318 1 stone
                tp F 5000.5 319 0.5
                join G
                fill 5999 317 -1 6001 317 1 stone
                tp G 6000.5 319 0.5
                join H
                fill 6998 64 -3 7002 64 3 lava
                tp H 7000.5 64 0.5
                join K
                tp K 0.5 70 0.5 the_nether
                fill -52 64 -52 52 64 52 lava the_nether
                join L
                tp L 8000.5 70 0.5
                fill 7948 64 -52 8052 64 52 lava
                """, NAMES + "FGHKL");
        // A died at 0.5 66 0.5 with stone placed at 1 64 1. The body sits on top of that block,
        // one block away on x and z.
        at(out, "A", "overworld 1.50 65.00 1.50");
        at(out, "B", "overworld 1000.30 64.00 0.70");
        at(out, "C", "overworld 2000.50 66.00 0.50");
        // D's area (x 2998..3002, z -2..2) is cleared to air all the way down. The body lands at
        // 2997.5 64 -2.5, just outside the cleared box.
        at(out, "D", "overworld 2997.50 64.00 -2.50");
        at(out, "E", "overworld 4001.50 64.00 6.50");
        // F's platform at 318 is not used and the body goes to 64, while G's platform at 317 is
        // used (318.00).
        at(out, "F", "overworld 5000.50 64.00 0.50");
        at(out, "G", "overworld 5999.50 318.00 -0.50");
        // H died in a lava pool spanning x 6998..7002 and z -3..3. The body is set down at 6996.5
        // -3.5, outside the pool.
        at(out, "H", "overworld 6996.50 64.00 -3.50");
        at(out, "I", "the_end 10.50 61.00 -0.50");
        at(out, "J", "the_end 100.50 50.00 0.50");
        // K in the nether, over a lava sheet, stays where it died.
        at(out, "K", "the_nether 0.50 70.00 0.50");
        // L's overworld lava sheet is 105 blocks wide. The body ends at 0.5 64 0.5, away from the
        // death spot altogether.
        at(out, "L", "overworld 0.50 64.00 0.50");
    }

    @Test
    void corpseFactorySearchesNearbyThenTheColumnThenLoadedRingsThenSpawn() throws Exception {
        String out = deaths("sponge", "", NAMES);
        at(out, "A", "overworld 1.50 65.00 1.50");
        at(out, "B", "overworld 1000.30 64.00 0.70");
        at(out, "C", "overworld 2000.50 66.00 0.50");
        // Sponge reports D at whole coordinates, 2997 -3, where NeoForge gave the block centre
        // 2997.5 -2.5.
        at(out, "D", "overworld 2997.00 64.00 -3.00");
        at(out, "E", "overworld 4001.50 64.00 6.50");
        at(out, "I", "the_end 10.00 61.00 -1.00");
        // On Sponge J ends at 0 64 0 in the end, whereas NeoForge put it at 100.5 50 0.5.
        at(out, "J", "the_end 0.00 64.00 0.00");
    }
}
