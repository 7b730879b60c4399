/*
 * Drives the NeoForge mod through console scripts, one test per numbered job. The jobs cover
 * ghosts made by hardcore deaths, refused actions, protected bodies, collisions, totem revival,
 * /reincarnate for online and offline players, logging in again, the tether, tombstones and a
 * restart. Every test except n1's second run starts from SETUP.
 */
package net.garlelin.rpgmythos_htr;

import static net.garlelin.rpgmythos_htr.Host.after;
import static net.garlelin.rpgmythos_htr.Host.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** One test per job of the NeoForge mod, run through the stand-in host as a user would. */
class NeoForgeJobsTest {
    /**
     * Flags a ghost player shows in look output.
     */
    private static final String GHOST = "mode=adventure mayfly=true flying=true abilityInvulnerable=true";
    /**
     * Alice dies at 10 70 10 holding 12 stone and an iron helmet in slot 39, with 5 levels; her
     * body lands at 10 64 10.
     */
    private static final String SETUP = """
            join Alice
            join Bob
            give Alice stone 12
            give Alice iron_helmet 1 39
            xp Alice 5
            tp Alice 10 70 10
            kill Alice
            """;

    @Test
    void n1HardcoreDeathLeavesACorpseHoldingTheInventory() throws Exception {
        String out = Host.neoforge(SETUP + "look Alice\nlook body:Alice\n");
        has(out, "[chat Alice] <gray>Oh no! It appears you have died!", "[host] death cancelled");
        // Alice stays at the death spot on the ground with full health and food, 0 xp and an empty
        // inventory, because her items went to the body.
        has(after(out, "look Alice"), "10.00 64.00 10.00", "silent=true", "health=20.0 effects=[minecraft:invisibility]",
                GHOST, "food=20 fire=0 xp=0", "inv=[]");
        has(after(out, "look body:Alice"), "minecraft:mannequin minecraft:overworld 10.00 64.00 10.00 invulnerable=true",
                "pose=swimming", "name=Alice's Body profile=Alice immovable=true noGravity=true");

        // Without hardcore the same kind of death is ordinary: items are dropped and the player
        // stays in survival.
        String plain = Host.run("neoforge", false, "join Bob\ngive Bob dirt 3\nkill Bob\nlook Bob\n");
        has(plain, "[world] Bob dropped 3 minecraft:dirt", "[host] died", "mode=survival");
        assertFalse(plain.contains("Oh no!"));
    }

    @Test
    void n2GhostsAreRefusedEveryAction() throws Exception {
        String out = Host.neoforge(SETUP + """
                hurt Alice 5
                use Alice Bob
                useitem Alice
                click Alice left 0 63 0
                click Alice right 0 63 0
                attack Alice Bob
                pickup Alice stone
                addxp Alice 50
                xp Alice 5
                travel Alice the_nether
                kill Alice
                look Alice
                useitem Bob
                pickup Bob stone
                """);
        has(after(out, "hurt Alice 5"), "no damage");
        has(after(out, "use Alice Bob"), "main hand FAIL", "off hand FAIL");
        has(after(out, "useitem Alice"), "use item FAIL");
        has(after(out, "click Alice left 0 63 0"), "click cancelled");
        // Right-clicking a block is both cancelled and answered FAIL.
        has(after(out, "click Alice right 0 63 0"), "click cancelled FAIL");
        has(after(out, "attack Alice Bob"), "attack cancelled");
        has(after(out, "pickup Alice stone"), "pickup refused");
        has(after(out, "travel Alice the_nether"), "travel cancelled");
        has(after(out, "kill Alice"), "death cancelled");
        // After all the refused actions she is still in the overworld with 0 xp and nothing held,
        // despite the xp commands and the travel attempt.
        has(after(out, "look Alice"), "minecraft:overworld", "health=20.0", "xp=0", "inv=[]");
        // Bob is not a ghost, so the same actions pass for him.
        has(after(out, "useitem Bob"), "use item PASS");
        has(after(out, "pickup Bob stone"), "picked up stone");
    }

    @Test
    void n3TrackedCorpsesCannotBeHurtKilledOrAttacked() throws Exception {
        String out = Host.neoforge(SETUP + "hurt body:Alice 5\nkill body:Alice\nattack Bob body:Alice\nlook body:Alice\n");
        has(after(out, "hurt body:Alice 5"), "no damage");
        has(after(out, "kill body:Alice"), "death cancelled");
        has(after(out, "attack Bob body:Alice"), "attack cancelled");
        // Health is still full after the hurt, kill and attack attempts.
        has(after(out, "look body:Alice"), "health=20.0");
    }

    @Test
    void n3GhostsAndCorpsesNeitherPushNorArePushed() throws Exception {
        // Bob and Carol first push each other near spawn as a baseline; the same pushes next to
        // Alice or her body must move nobody.
        String out = Host.neoforge(SETUP + """
                join Carol
                tp Bob 0.8 64 0.8
                tp Carol 0.5 64 0.5
                push Carol Bob
                look Carol
                look Bob
                tp Bob 10.5 64 10.5
                tp Carol 9.5 64 9.5
                push Carol Alice
                push Alice Carol
                push body:Alice Bob
                push Carol body:Alice
                look Bob
                look Carol
                look Alice
                """);
        // In the baseline, players 0.3 apart each move 0.03 outward.
        has(out, "Bob minecraft:player minecraft:overworld 0.83 64.00 0.83", "Carol minecraft:player minecraft:overworld 0.47 64.00 0.47");
        has(after(out, "look Bob"), "10.50 64.00 10.50");
        has(after(out, "look Carol"), "9.50 64.00 9.50");
        has(after(out, "look Alice"), "10.00 64.00 10.00");
    }

    @Test
    void n4TotemRevivalCostsATotemAnd30LevelsAndHandsTheLootToTheReviver() throws Exception {
        // Carol has a totem but is not sneaking, so she only gets a hint. Bob tries first with 29
        // levels and then with 30.
        String out = Host.neoforge(SETUP + """
                join Carol
                give Carol totem_of_undying 1 0
                use Carol body:Alice
                give Bob totem_of_undying 2 0
                sneak Bob on
                xp Bob 29
                use Bob body:Alice
                look Bob
                xp Bob 1
                use Bob body:Alice
                look Bob
                look Alice
                look body:Alice
                """);
        has(after(out, "use Carol body:Alice"), "[actionbar Carol] <gray>Sneak and right-click with a Totem of Undying to revive.");
        has(after(out, "use Bob body:Alice"), "[chat Bob] <green>Revival successful!");
        // Searched in the whole output, because after() only returns the text from the last use,
        // the successful one.
        has(out, "[chat Bob] <red>You need 30 levels to perform this revival.");
        // The refused attempt took nothing: Bob still has 29 levels and both totems.
        has(out, "xp=29 dead=false inv=[0:2 minecraft:totem_of_undying]");
        // One totem and all 30 levels are spent, and Alice's stone and helmet now sit in Bob's
        // slots 1 and 39.
        has(after(out, "look Bob"), "xp=0", "inv=[0:1 minecraft:totem_of_undying 1:12 minecraft:stone 39:1 minecraft:iron_helmet]");
        has(after(out, "look Alice"), "0.50 64.00 0.50", "silent=false", "effects=[] mode=survival mayfly=false flying=false");
        has(after(out, "look body:Alice"), "no loaded body:Alice");
    }

    @Test
    void n5n6ReincarnateRevivesOnlineGhostsAndBanksOfflineOnesUntilLogin() throws Exception {
        // Carol dies and logs out. Bob, who is not an operator, gets no command; the console then
        // revives through @a and by name.
        String out = Host.neoforge(SETUP + """
                join Carol
                give Carol dirt 4
                kill Carol
                leave Carol
                as Bob /reincarnate Carol
                /reincarnate @a
                /reincarnate Carol
                look Alice
                join Carol
                look Carol
                """);
        has(after(out, "as Bob /reincarnate Carol"), "[chat Bob] <red>Unknown or incomplete command");
        // @a covers only online players, so Alice is revived and Bob is reported as no ghost,
        // while offline Carol is left out.
        has(after(out, "/reincarnate @a"), "[console] Revived Alice", "[console] <red>Bob is not a ghost.");
        has(after(out, "/reincarnate Carol"), "[console] Revived Carol. Their loot will be returned when they next log in.");
        has(after(out, "look Alice"), "mode=survival", "inv=[0:12 minecraft:stone 39:1 minecraft:iron_helmet]");
        // Carol's banked loot is returned when she logs in at spawn.
        has(after(out, "look Carol"), "0.50 64.00 0.50", "mode=survival", "inv=[0:4 minecraft:dirt]");
    }

    @Test
    void n6AGhostLoggingInIsAGhostAgain() throws Exception {
        String out = Host.neoforge(SETUP + "leave Alice\njoin Alice\nlook Alice\n");
        has(after(out, "look Alice"), GHOST, "effects=[minecraft:invisibility]");
    }

    @Test
    void n7GhostsAreTetheredToTheirBody() throws Exception {
        // Alice is first moved about 42 blocks from her body, then 60 blocks, then into the
        // nether.
        String out = Host.neoforge(SETUP + """
                tp Alice 40 64 40
                tick 10
                look Alice
                tp Alice 70 64 10
                tick 9
                look Alice
                tick 1
                look Alice
                tp Alice 10 64 10 the_nether
                tick 10
                look Alice
                """);
        // Nine ticks at 60 blocks bring no warning; the warning comes with the tenth tick.
        assertFalse(after(out, "tick 9").contains("stray"));
        has(out, "Alice minecraft:player minecraft:overworld 40.00 64.00 40.00", "minecraft:overworld 70.00 64.00 10.00");
        has(after(out, "tick 1"), "[actionbar Alice] <gray>You can't stray far from your body.");
        // After the trip to the nether, the last position shown is her body's spot in the
        // overworld.
        assertTrue(out.lastIndexOf("minecraft:overworld 10.00 64.00 10.00") > out.lastIndexOf("the_nether"));
    }

    @Test
    void n8ACorpseRevivedWhileUnloadedIsTombstoned() throws Exception {
        // Both players move away so that the body's chunk can be unloaded before the revive.
        String out = Host.neoforge(SETUP + """
                tp Alice 300 64 0
                tp Bob 300 64 0
                unload 10 10
                /reincarnate Alice
                look body:Alice
                """);
        // The revived owner is sent to spawn, which loads the corpse's chunk from disk again.
        has(after(out, "/reincarnate Alice"), "not loaded during revive; tombstoned", "Tombstone hit: blocked revived corpse");
        has(after(out, "look body:Alice"), "no loaded body:Alice");
    }

    @Test
    void n9GhostDataSurvivesARestart() throws Exception {
        // Ghost state and the body's loot must be read back from disk after the restart.
        String out = Host.neoforge(SETUP + """
                restart
                join Alice
                join Bob
                look Alice
                give Bob totem_of_undying 1 0
                xp Bob 30
                sneak Bob on
                use Bob body:Alice
                look Bob
                """);
        has(after(out, "look Alice"), GHOST);
        has(after(out, "use Bob body:Alice"), "Revival successful!");
        has(after(out, "look Bob"), "inv=[0:12 minecraft:stone 39:1 minecraft:iron_helmet]");
    }
}
