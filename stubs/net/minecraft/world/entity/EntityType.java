/*
 * Stand-in for Minecraft's EntityType: entity factories by id, and loading an entity from NBT. A
 * platform layer may register its own factory for an id.
 */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public final class EntityType {
    public static final Map<String, Supplier<? extends Entity>> FACTORIES = new HashMap<>(Map.of(
            "minecraft:mannequin", Mannequin::new, "minecraft:item", ItemEntity::new));

    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request,
            Function<Entity, Entity> onLoaded) {
        Supplier<? extends Entity> factory = FACTORIES.get(tag.getString("id"));
        if (factory == null) return null;
        Entity e = factory.get();
        e.type = tag.getString("id");
        e.level = (net.minecraft.server.level.ServerLevel) level;
        e.load((Map<?, ?>) NbtOps.INSTANCE.toJava(tag));
        return onLoaded.apply(e);
    }
}
