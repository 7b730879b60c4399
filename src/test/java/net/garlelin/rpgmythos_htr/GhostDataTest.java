/*
 * Checks that GhostData keeps corpses, pending revives and tombstones through an NBT encode and
 * parse with its CODEC. It also checks that an older layout, a bare list of owner ids under
 * "pending_revives", still loads and merges with the newer "pending" records. The last test checks
 * that removing corpses and adding tombstones mark the data dirty only when something changed.
 * Tests build GhostData either directly or from hand-made CompoundTags, then compare what the
 * accessors return.
 */
package net.garlelin.rpgmythos_htr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GhostDataTest {
    /**
     * Encodes to a Tag with NbtOps and parses that Tag back. A failure in either step throws
     * IllegalStateException instead of yielding a partial result, so a broken codec fails the test
     * outright.
     */
    private static GhostData roundTrip(GhostData d) {
        Tag tag = GhostData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow(IllegalStateException::new);
        return GhostData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(IllegalStateException::new);
    }

    @Test
    void corpsesPendingRevivesAndTombstonesSurviveTheCodec() {
        UUID owner = UUID.randomUUID(), body = UUID.randomUUID(), away = UUID.randomUUID(), tomb = UUID.randomUUID();
        GhostData d = new GhostData();
        // Slot 39 is stored beside slot 3, so the round trip must keep the slot numbers and not
        // only the order of the stacks.
        d.addCorpse(owner, body, Level.NETHER, new Vec3(1.5, 64, -2.5),
                List.of(new ItemStackWithSlot(3, new ItemStack(Item.byId("stone"), 12)),
                        new ItemStackWithSlot(39, new ItemStack(Item.byId("iron_helmet"), 1))));
        // Two revives for the same id: the later assertion expects one list with both entries in
        // insertion order, dirt then torch.
        d.addPendingRevive(away, List.of(new ItemStackWithSlot(0, new ItemStack(Item.byId("dirt"), 5))));
        d.addPendingRevive(away, List.of(new ItemStackWithSlot(1, new ItemStack(Item.byId("torch"), 2))));
        d.addTombstone(tomb);

        GhostData back = roundTrip(d);
        GhostData.Corpse c = back.corpse(owner);
        assertSame(Level.NETHER, c.dim);
        // The reverse index from corpse id to owner must be rebuilt on parse, not only the map
        // keyed by owner.
        assertEquals(owner, back.ownerOfCorpse(body));
        assertEquals(-2.5, c.pos.z);
        assertEquals(List.of("3:12 minecraft:stone", "39:1 minecraft:iron_helmet"),
                c.loot.stream().map(s -> s.slot() + ":" + s.stack()).toList());
        assertEquals(List.of("5 minecraft:dirt", "2 minecraft:torch"),
                back.consumePendingRevive(away).stream().map(s -> s.stack().toString()).toList());
        // A pending revive is handed out once; the second consume returns null.
        assertNull(back.consumePendingRevive(away));
        assertTrue(back.isTombstoned(tomb));
        // The corpse id is not tombstoned, so tombstones do not follow from corpse ids.
        assertFalse(back.isTombstoned(body));
    }

    @Test
    void legacyPendingRevivesMergeWithNewEntriesAndRecordsWithoutItemsLoadEmpty() {
        UUID owner = UUID.randomUUID(), legacyOnly = UUID.randomUUID(), ghost = UUID.randomUUID(), body = UUID.randomUUID();
        CompoundTag tag = new CompoundTag();
        ListTag legacy = new ListTag();
        // The legacy list holds two owners as plain strings, and the first one also gets a
        // new-style "pending" record below.
        legacy.add(StringTag.valueOf(owner.toString()));
        legacy.add(StringTag.valueOf(legacyOnly.toString()));
        tag.put("pending_revives", legacy);
        CompoundTag pending = new CompoundTag();
        pending.putString("owner", owner.toString());
        pending.put("items", NbtOps.INSTANCE.fromJava(List.of(ItemStackWithSlot.CODEC.write(
                new ItemStackWithSlot(2, new ItemStack(Item.byId("apple"), 3))))));
        ListTag pendings = new ListTag();
        pendings.add(pending);
        tag.put("pending", pendings);
        // This corpse record has no "items" key, which must load as empty loot rather than fail.
        CompoundTag corpse = new CompoundTag();
        corpse.putString("owner", ghost.toString());
        corpse.putString("corpse", body.toString());
        // The dimension is stored as its id string and must resolve back to the very
        // Level.OVERWORLD key instance.
        corpse.putString("dim", "minecraft:overworld");
        corpse.put("pos", Vec3.CODEC.encodeStart(NbtOps.INSTANCE, new Vec3(0, 64, 0)).getOrThrow(IllegalStateException::new));
        ListTag corpses = new ListTag();
        corpses.add(corpse);
        tag.put("corpses", corpses);

        GhostData d = GhostData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(IllegalStateException::new);
        // The owner appears in both layouts yet gets a single apple list, so a legacy id merges
        // into the new entry instead of adding a second one.
        assertEquals(List.of("3 minecraft:apple"), d.consumePendingRevive(owner).stream().map(s -> s.stack().toString()).toList());
        // A legacy-only id loads as an empty list, not null, so it is still consumed as a revive
        // that carries no loot.
        assertEquals(List.of(), d.consumePendingRevive(legacyOnly));
        assertEquals(List.of(), d.corpse(ghost).loot);
        assertSame(Level.OVERWORLD, d.corpse(ghost).dim);
        Tag back = GhostData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow(IllegalStateException::new);
        // Encoding again writes an empty "pending_revives" list, so the legacy ids are not written
        // back in the old form.
        assertEquals(List.of(), ((ListTag) ((CompoundTag) back).get("pending_revives")));
    }

    @Test
    void removingCorpsesKeepsBothIndexesInStepAndAnUnknownOwnerChangesNothing() {
        UUID owner = UUID.randomUUID(), body = UUID.randomUUID();
        GhostData d = new GhostData();
        d.addCorpse(owner, body, Level.OVERWORLD, new Vec3(0, 64, 0), List.of());
        // Clearing the flag lets the next checks see only what removeCorpse itself does.
        d.setDirty(false);
        d.removeCorpse(UUID.randomUUID());
        assertFalse(d.isDirty());
        assertTrue(d.isGhost(owner));
        // Removal is keyed by owner and must drop both the owner entry and the corpse-to-owner
        // entry.
        d.removeCorpse(owner);
        assertTrue(d.isDirty());
        assertFalse(d.isGhost(owner));
        assertNull(d.ownerOfCorpse(body));
        d.setDirty(false);
        d.addTombstone(body);
        d.setDirty(false);
        // Adding an id that is already tombstoned is a duplicate and must leave the data clean.
        d.addTombstone(body);
        assertFalse(d.isDirty());
    }
}
