/*
 * The points where the stand-in world calls its platform layer, where the real game fires events.
 * A boolean answer of true means the layer cancelled the action.
 */
package standin.host;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public interface Hooks {
    default boolean death(LivingEntity e) {
        return false;
    }

    default boolean damage(LivingEntity e, float amount) {
        return false;
    }

    /** The result of a cancelled interaction, or null when it goes ahead. */
    default InteractionResult interact(ServerPlayer p, Entity target, InteractionHand hand) {
        return null;
    }

    default boolean attack(ServerPlayer p, Entity target) {
        return false;
    }

    default InteractionResult useItem(ServerPlayer p) {
        return null;
    }

    default InteractionResult clickBlock(ServerPlayer p, BlockPos pos, boolean left) {
        return null;
    }

    default boolean changeBlock(ServerPlayer p, BlockPos pos) {
        return false;
    }

    default boolean pickup(ServerPlayer p, ItemEntity item) {
        return false;
    }

    default boolean xpChange(ServerPlayer p, int points) {
        return false;
    }

    default boolean levelChange(ServerPlayer p, int levels) {
        return false;
    }

    default boolean travel(Entity e, ResourceKey<Level> to) {
        return false;
    }

    default boolean joinLevel(Entity e, ServerLevel level, boolean fromDisk) {
        return false;
    }

    default void playerTick(ServerPlayer p) {
    }

    /** Before the player is placed in the world. */
    default void login(ServerPlayer p) {
    }

    /** After the player is placed in the world. */
    default void loggedIn(ServerPlayer p) {
    }

    default void respawn(ServerPlayer p) {
    }

    default void registerCommands(MinecraftServer server) {
    }

    default void started(MinecraftServer server) {
    }

    default void tick(MinecraftServer server) {
    }

    default void stopping(MinecraftServer server) {
    }
}
