/*
 * Drives the Sponge plugin through console scripts, one test per numbered job. The jobs cover the
 * greet and wave permission, /reincarnate replies and revival, ghosts bound to a human body,
 * ghosts dying again, refused interactions, totem revival, offline loot, routing at login, body
 * protection, the tether with its kept chunk, and a restart. Most tests start from SETUP.
 */
package net.garlelin.rpgmythos_htr;

import static net.garlelin.rpgmythos_htr.Host.after;
import static net.garlelin.rpgmythos_htr.Host.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** One test per job of the Sponge plugin, run through the stand-in host as a user would. */
class SpongeJobsTest {
    /**
     * Sponge ghosts are vanished and not silent, unlike the NeoForge flags.
     */
    private static final String GHOST = "invulnerable=true invisible=true silent=false pose=standing {vanished=true, vanish_collisions=true}";
    /**
     * Bob dies holding 12 stone and an iron helmet in slot 39; the 22 ticks let the respawn and
     * ghost setup finish.
     */
    private static final String SETUP = """
            join Alice op
            join Bob
            give Bob stone 12
            give Bob iron_helmet 1 39
            kill Bob
            tick 22
            """;

    private static String sponge(String script) throws Exception {
        return Host.run("sponge", true, script);
    }

    @Test
    void s1GreetAndWaveNeedThePermission() throws Exception {
        // Alice is an operator and may greet any name, even an unknown one; Bob lacks the
        // permission and gets no command.
        String out = sponge("join Alice op\njoin Bob\n/greet Alice\n/wave Bob\nas Alice /wave Dave\nas Bob /greet Carol\ntick 40\n");
        has(after(out, "/greet Alice"), "[console] <aqua>Hello <bold>Alice</bold>!");
        has(after(out, "/wave Bob"), "[console] <aqua>Hello <bold>Bob</bold>!");
        has(after(out, "as Alice /wave Dave"), "[chat Alice] <aqua>Hello <bold>Dave</bold>!");
        has(after(out, "as Bob /greet Carol"), "[chat Bob] <red>Unknown or incomplete command");
        int constructed = out.indexOf("[Plugin] Constructing rpgmythos_htr");
        int loaded = out.indexOf("No ghost save file found. Starting fresh.");
        int saved = out.indexOf("Saved 0 ghosts and 0 pending revivals to disk.");
        // The construct, load and save messages must appear in this order, with the save after the
        // final 40 ticks.
        assertTrue(constructed >= 0 && constructed < loaded && loaded < saved, out);
    }

    @Test
    void s2ReincarnateRepliesForPlayersThatAreNoGhosts() throws Exception {
        String out = sponge("join Bob\n/reincarnate Bob\n/reincarnate Zed\ntick 2\n");
        // Both replies only appear after the two ticks that follow the commands.
        has(after(out, "tick 2"), "[console] <yellow>Bob is not a tracked ghost.", "[console] <red>No such player: Zed");
    }

    @Test
    void s2ReincarnateRevivesAGhost() throws Exception {
        String out = sponge(SETUP + "/reincarnate Bob\ntick 2\nlook Bob\n");
        has(after(out, "tick 2"), "[console] <green>Revived Bob.");
        // The helmet from slot 39 comes back in main slot 1, not in the armour slot.
        has(after(out, "look Bob"), "0.00 64.00 0.00 invulnerable=false invisible=false", "vanished=false", "mode=survival mayfly=false",
                "inv=[0:12 minecraft:stone 1:1 minecraft:iron_helmet]");
    }

    @Test
    void s3HardcoreDeathMakesAGhostBoundToAHumanCorpse() throws Exception {
        String out = sponge("""
                join Alice op
                join Bob
                give Bob stone 12
                give Bob iron_helmet 1 39
                kill Bob
                tick 1
                look Bob
                tick 21
                look Bob
                look body:Bob
                unload -2 -2
                """);
        has(after(out, "kill Bob"), "Hardcore death detected for Bob", "[host] died");
        has(after(out, "tick 1"), "Forced respawn result: true", "Successfully unlocked client connection post-respawn.");
        // One tick after death Bob has been respawned at the body's spot but is still in survival
        // and not yet invulnerable.
        has(out, "Bob minecraft:player minecraft:overworld -1.50 64.00 -1.50 invulnerable=false", "mode=survival");
        has(after(out, "look Bob"), GHOST, "mode=adventure mayfly=true", "dead=false inv=[]");
        has(after(out, "look body:Bob"), "sponge:human minecraft:overworld -1.50 64.00 -1.50 invulnerable=true", "pose=swimming",
                "is_ai_enabled=false", "is_persistent=true", "profile=Bob");
        // The body's chunk refuses to unload.
        has(after(out, "unload -2 -2"), "not unloaded");
    }

    @Test
    void s4AGhostDyingAgainRespawnsAtItsCorpse() throws Exception {
        String out = sponge(SETUP + "tp Bob 20 64 20\nkill Bob\ntick 2\nlook Bob\n");
        has(after(out, "kill Bob"), "Ghost Bob died (likely void damage). Respawning at existing corpse.");
        has(after(out, "look Bob"), "-1.50 64.00 -1.50 " + GHOST, "mode=adventure mayfly=true flying=true");
        // A second death of a ghost is not treated as a new hardcore death, so the message appears
        // only once.
        assertTrue(out.indexOf("Hardcore death detected") == out.lastIndexOf("Hardcore death detected"));
    }

    @Test
    void s5GhostsAreRefusedInteractions() throws Exception {
        String out = sponge(SETUP + """
                use Bob Alice
                attack Bob Alice
                click Bob left 0 63 0
                click Bob right 0 63 0
                pickup Bob stone
                pickup Alice stone
                click Alice left 0 63 0
                """);
        has(after(out, "use Bob Alice"), "main hand FAIL");
        has(after(out, "attack Bob Alice"), "attack cancelled");
        has(after(out, "click Bob left 0 63 0"), "click cancelled");
        has(after(out, "click Bob right 0 63 0"), "click cancelled");
        has(after(out, "pickup Bob stone"), "pickup refused");
        // Alice is no ghost, so she can pick up and break blocks.
        has(after(out, "pickup Alice stone"), "picked up stone");
        has(after(out, "click Alice left 0 63 0"), "broke minecraft:stone");
    }

    @Test
    void s6TotemRevivalTakesATotemAnd30LevelsAndGivesTheLootToTheReviver() throws Exception {
        StringBuilder full = new StringBuilder();
        // Slots 1..35 of Alice get cobblestone; slot 1 is then overwritten with 63 stone.
        for (int slot = 1; slot < 36; slot++) full.append("give Alice cobblestone 64 ").append(slot).append('\n');
        String out = sponge(SETUP + full + """
                give Alice totem_of_undying 3 0
                give Alice stone 63 1
                sneak Alice on
                xp Alice 29
                use Alice body:Bob
                look Alice
                xp Alice 13
                use Alice body:Bob
                look Alice
                look Bob
                """);
        // With 29 levels the revival is refused, and the three totems and 63 stone remain.
        has(out, "[chat Alice] <red>You need 30 levels to perform this revival.", "xp=29 dead=false inv=[0:3 minecraft:totem_of_undying 1:63 minecraft:stone");
        has(after(out, "use Alice body:Bob"), "[chat Alice] <green>Revival successful!");
        // Levels add up to 29 + 13 = 42 and the revival costs 30, leaving 12. One stone tops slot
        // 1 up to 64, the other 11 go to ender slot 0, and the helmet goes to ender slot 1 since
        // slot 0 still holds totems.
        has(after(out, "look Alice"), "xp=12", "inv=[0:2 minecraft:totem_of_undying 1:64 minecraft:stone",
                "ender=[0:11 minecraft:stone 1:1 minecraft:iron_helmet]");
        has(after(out, "look Bob"), "0.00 64.00 0.00", "mode=survival", "inv=[]");
    }

    @Test
    void s6TheReviverGetsTheLootOfAnOfflineGhost() throws Exception {
        String out = sponge(SETUP + """
                leave Bob
                give Alice totem_of_undying 1 0
                sneak Alice on
                xp Alice 30
                use Alice body:Bob
                look Alice
                join Bob
                tick 1
                look Bob
                """);
        // The offline owner's stone and helmet go to Alice's free slots 0 and 1.
        has(after(out, "look Alice"), "inv=[0:12 minecraft:stone 1:1 minecraft:iron_helmet]");
        has(after(out, "look Bob"), "0.00 64.00 0.00", "mode=survival", "inv=[]");
    }

    @Test
    void s7GhostsAreRoutedToTheirCorpseAndPendingRevivalsCompleteAtLogin() throws Exception {
        // Bob wanders to 30 64 0 and logs out and back in; later he is revived while offline and
        // logs in again.
        String out = sponge(SETUP + """
                tp Bob 30 64 0
                leave Bob
                join Bob
                look Bob
                leave Bob
                /reincarnate Bob
                tick 2
                join Bob
                look Bob
                tick 1
                look Bob
                """);
        // Checked in the whole output, since Bob is looked at twice. On the first login he is put
        // back at his body.
        has(out, "Bob minecraft:player minecraft:overworld -1.50 64.00 -1.50 " + GHOST, "mode=adventure mayfly=true flying=true");
        // The offline revival completes one tick after his login.
        has(after(out, "tick 1"), "Completed pending offline revival for Bob on login.");
        has(after(out, "look Bob"), "0.00 64.00 0.00", "mode=survival", "inv=[0:12 minecraft:stone 1:1 minecraft:iron_helmet]");
    }

    @Test
    void s8ACorpseCannotDieAndMovesToSafeGround() throws Exception {
        // The air cleared around the body reaches down to y 60.
        String out = sponge(SETUP + "fill -4 60 -4 1 70 1 air\nkill body:Bob\nlook body:Bob\n");
        has(after(out, "kill body:Bob"), "Prevented death of corpse", "death cancelled");
        // The kill is cancelled at full health, and the body now stands at y 60, at the bottom of
        // the cleared air.
        has(after(out, "look body:Bob"), "-1.50 60.00 -1.50", "health=20.0");
    }

    @Test
    void s9GhostsAreTetheredAndTheirCorpseChunkStaysLoaded() throws Exception {
        String out = sponge(SETUP + "tp Bob 80 64 0\ntick 10\nlook Bob\ntp Alice 500 64 500\ntick 1300\nunload -2 -2\n");
        // Bob is pulled back from 80 to 48.49 -0.58, about 50 blocks from his body at -1.5 -1.5.
        has(after(out, "look Bob"), "48.49 64.00 -0.58");
        // Even with Alice far away for 1300 ticks, the body's chunk still refuses to unload.
        has(after(out, "unload -2 -2"), "not unloaded");
    }

    @Test
    void s10GhostsAndPendingRevivalsSurviveARestart() throws Exception {
        // Carol dies far out at 400 400 and Dave dies holding two torches. Both log out, and Dave
        // is revived offline before the restart.
        String out = sponge(SETUP + """
                join Carol
                tp Carol 400 64 400
                kill Carol
                join Dave
                give Dave torch 2
                kill Dave
                tick 22
                leave Dave
                leave Carol
                /reincarnate Dave
                tick 2
                restart
                join Alice op
                tick 40
                unload -2 -2
                tick 40
                join Dave
                tick 1
                look Dave
                /reincarnate Carol
                tick 2
                look body:Carol
                """);
        // Two ghosts, Bob and Carol, are read back with Dave's one pending revival, and a body
        // that loads is bound again.
        has(out, "Processed 2 ghosts from disk.", "Restored 1 pending revivals from disk.", "Re-bound loaded corpse for ghost");
        has(after(out, "unload -2 -2"), "not unloaded");
        // The rebind message appears exactly once, even across the unload attempt and the extra
        // ticks.
        assertTrue(out.indexOf("Re-bound loaded corpse for ghost") == out.lastIndexOf("Re-bound loaded corpse for ghost"));
        has(after(out, "look Dave"), "mode=survival", "inv=[0:2 minecraft:torch]");
        // Carol's body is not loaded when she is revived, and afterwards no body of hers is
        // loaded.
        has(after(out, "look body:Carol"), "no loaded body:Carol");
    }
}
