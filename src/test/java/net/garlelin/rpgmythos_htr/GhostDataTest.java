package net.garlelin.rpgmythos_htr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GhostDataTest {
    private static GhostData roundTrip(GhostData d) {
        Tag tag = GhostData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow(IllegalStateException::new);
        return GhostData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(IllegalStateException::new);
    }

    @Test
    void corpsesPendingRevivesAndTombstonesSurviveTheCodec() {
        UUID owner = UUID.randomUUID(), body = UUID.randomUUID(), away = UUID.randomUUID(), tomb = UUID.randomUUID();
        GhostData d = new GhostData();
        d.addCorpse(owner, body, Level.NETHER, new Vec3(1.5, 64, -2.5),
                List.of(new ItemStackWithSlot(3, new ItemStack(Item.byId("stone"), 12)),
                        new ItemStackWithSlot(39, new ItemStack(Item.byId("iron_helmet"), 1))));
        d.addPendingRevive(away, List.of(new ItemStackWithSlot(0, new ItemStack(Item.byId("dirt"), 5))));
        d.addPendingRevive(away, List.of(new ItemStackWithSlot(1, new ItemStack(Item.byId("torch"), 2))));
        d.addTombstone(tomb);

        GhostData back = roundTrip(d);
        GhostData.Corpse c = back.corpse(owner);
        assertSame(Level.NETHER, c.dim);
        assertEquals(owner, back.ownerOfCorpse(body));
        assertEquals(-2.5, c.pos.z);
        assertEquals(List.of("3:12 minecraft:stone", "39:1 minecraft:iron_helmet"),
                c.loot.stream().map(s -> s.slot() + ":" + s.stack()).toList());
        assertEquals(List.of("5 minecraft:dirt", "2 minecraft:torch"),
                back.consumePendingRevive(away).stream().map(s -> s.stack().toString()).toList());
        assertNull(back.consumePendingRevive(away));
        assertTrue(back.isTombstoned(tomb));
        assertFalse(back.isTombstoned(body));
    }
}
