/*
 * Checks where a revived ghost's loot goes on each platform. On NeoForge the reviver gets it:
 * items go to free armour and offhand slots, the rest into the inventory, and any overflow is
 * dropped in the world. An offline owner finds nothing on returning. On Sponge loot fills the
 * inventory, then the ender chest, and the console reports each stack that is lost.
 */
package net.garlelin.rpgmythos_htr;

import static net.garlelin.rpgmythos_htr.Host.after;
import static net.garlelin.rpgmythos_htr.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Where a revived ghost's loot goes: GhostService (mod) and RevivalService (plugin). */
class LootRulesTest {
    /**
     * One give per slot from from to to inclusive, 64 of the item each; 1..35 fills every main
     * slot except 0.
     */
    private static String fill(String name, String item, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int slot = from; slot <= to; slot++) s.append("give ").append(name).append(' ').append(item).append(" 64 ").append(slot).append('\n');
        return s.toString();
    }

    @Test
    void lootReturnsToFreeEquipmentSlotsTheRestIsAddedAndOverflowDropped() throws Exception {
        // Bob holds a totem in slot 0, a leather helmet in 39 and cobblestone in 1..35. Alice's
        // loot is stone, a chestplate in 38, an iron helmet in 39 and a shield in 40.
        String out = Host.neoforge("join Alice\njoin Bob\n" + """
                give Alice stone 12 0
                give Alice iron_chestplate 1 38
                give Alice iron_helmet 1 39
                give Alice shield 1 40
                kill Alice
                give Bob totem_of_undying 1 0
                give Bob leather_helmet 1 39
                xp Bob 30
                sneak Bob on
                """ + fill("Bob", "cobblestone", 1, 35) + "use Bob body:Alice\nlook Bob\n");
        // Using up the totem frees slot 0, which takes the 12 stone. The chestplate and shield
        // fill free slots 38 and 40. Slot 39 is taken and no main slot is free, so the iron helmet
        // is dropped.
        has(after(out, "use Bob body:Alice"), "[world] Bob dropped 1 minecraft:iron_helmet");
        has(after(out, "look Bob"), "inv=[0:12 minecraft:stone 1:64", "38:1 minecraft:iron_chestplate 39:1 minecraft:leather_helmet 40:1 minecraft:shield]");
    }

    @Test
    void aTotemRevivalOfAnOfflineGhostGivesTheReviverTheLootAndTheOwnerNone() throws Exception {
        String out = Host.neoforge("""
                join Alice
                join Bob
                give Alice stone 12
                kill Alice
                leave Alice
                give Bob totem_of_undying 1 0
                xp Bob 30
                sneak Bob on
                use Bob body:Alice
                look Bob
                join Alice
                look Alice
                """);
        // The stone lands in slot 0, freed by the spent totem, and Alice returns at 0.5 64 0.5 in
        // survival with nothing.
        has(after(out, "look Bob"), "inv=[0:12 minecraft:stone]");
        has(after(out, "look Alice"), "0.50 64.00 0.50", "mode=survival", "inv=[]");
    }

    @Test
    void revivalServiceFillsTheInventoryThenTheEnderChestThenLosesTheRest() throws Exception {
        // Bob dies holding 41 stacks (slots 0..40). Alice has only slot 0 left, freed by the
        // totem, plus a 27-slot ender chest, so 41 - 1 - 27 = 13 stacks are lost.
        String out = Host.run("sponge", true, "join Alice op\njoin Bob\n" + fill("Bob", "stone", 0, 40) + """
                kill Bob
                tick 22
                give Alice totem_of_undying 1 0
                xp Alice 30
                sneak Alice on
                """ + fill("Alice", "cobblestone", 1, 35) + "use Alice body:Bob\nlook Alice\n");
        String use = after(out, "use Alice body:Bob");
        // The split count minus one is the number of loss messages in the use output.
        assertEquals(13, use.split("Could not fit revived loot into inventory or ender chest for Alice; item lost.").length - 1, use);
        has(after(out, "look Alice"), "inv=[0:64 minecraft:stone 1:64 minecraft:cobblestone", "26:64 minecraft:stone]");
    }
}
