package net.garlelin.rpgmythos_htr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.entity.DestructEntityEvent;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.RespawnLocation;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.Ticket;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;
import org.spongepowered.plugin.PluginContainer;

/**
 * Converts a hardcore player death into a persistent ghost state.
 *
 * <p>The player's inventory is moved into a separate corpse inventory. On the
 * next tick the player is force-respawned at the death location and the client
 * connection is unlocked; the corpse is spawned and ghost state applied
 * 20 ticks later.</p>
 */
public final class HardcoreDeathListener {

    private final PluginContainer container;
    private final Logger logger;
    private final TicketType<UUID> ticketType;

    public HardcoreDeathListener(PluginContainer container, Logger logger, TicketType<UUID> ticketType) {
        this.container = container;
        this.logger = logger;
        this.ticketType = ticketType;
    }

    @Listener
    public void onDeath(DestructEntityEvent.Death event) {
        // Only player deaths on a hardcore server are handled; every other death passes through
        // unchanged.
        if (!(event.entity() instanceof ServerPlayer player)) {
            return;
        }

        if (!Sponge.server().isHardcoreModeEnabled()) {
            return;
        }

        UUID playerUuid = player.uniqueId();

        // 0. EDGE CASE: Player is already a ghost dying again (e.g. void damage after death)
        //    Their corpse already exists; do NOT spawn a new one. Just force respawn at corpse.
        if (GhostRegistry.isGhost(playerUuid)) {
            GhostRegistry.CorpseData existingData = GhostRegistry.dataFor(playerUuid);
            // A ghost that has only a pending binding has no CorpseData. It takes the normal flow
            // below and gets a new corpse.
            if (existingData != null && !existingData.corpse().isRemoved()) {
                logger.info("Ghost {} died (likely void damage). Respawning at existing corpse.", player.name());
                // In this branch nothing is moved to a corpse, so the ghost keeps whatever it
                // holds.
                event.setKeepInventory(true);
                // The position is captured now, before the delayed task runs.
                ServerLocation corpseLocation = ServerLocation.of(
                    existingData.world(), existingData.corpse().position());

                Task ghostTask = Task.builder()
                    .plugin(container)
                    .delay(Ticks.of(1))
                    .execute(() -> deferredGhostRespawn(player, corpseLocation, playerUuid))
                    .build();
                Sponge.server().scheduler().submit(ghostTask);
                return;
            }
            // Corpse missing but ghost flag exists: fall through to normal death handling
            logger.warn("Ghost {} died but their corpse is missing! Falling back to normal death flow.", player.name());
        }

        logger.info("Hardcore death detected for {}, deferring corpse spawn to next tick.", player.name());
        // Stops the vanilla item drop. The contents are moved into the corpse inventory below, so
        // they end up in exactly one place.
        event.setKeepInventory(true);

        // 1. Capture death location by value after snapping to the solid surface
        ServerLocation corpseLocation = CorpseFactory.snapToGround(player.serverLocation());

        // 2. Move the player's inventory into the corpse inventory
        Inventory corpseInventory = Inventory.builder()
            .slots(player.inventory().capacity())
            .completeStructure()
            .plugin(container)
            .build();

        for (Slot slot : player.inventory().slots()) {
            ItemStack stack = slot.peek();
            if (!stack.isEmpty()) {
                corpseInventory.offer(stack);
            }
        }

        // Cleared only after copying. Reversing the order would lose the items.
        player.inventory().clear();

        // 3. Schedule the forced respawn for the next tick; the corpse spawn follows from there.
        Task task = Task.builder()
            .plugin(container)
            .delay(Ticks.of(1))
            .execute(() -> deferredSpawnCorpse(player, corpseLocation, corpseInventory, playerUuid))
            .build();
        Sponge.server().scheduler().submit(task);
    }

    /**
     * Performs a forced respawn for a ghost whose body is still tethered to their corpse.
     * Used when a ghost dies again (e.g. void damage) so we do NOT create a new corpse.
     */
    private void deferredGhostRespawn(ServerPlayer player, ServerLocation corpseLocation, UUID playerUuid) {
        // Both deferred methods build the same forced respawn at the captured coordinates.
        RespawnLocation forcedSpawn = RespawnLocation.builder()
            .location(corpseLocation)
            .forceSpawn(true)
            .build();
        // Copied into a mutable map. Entries for other worlds are kept, and only the corpse
        // world's entry is replaced.
        Map<ResourceKey, RespawnLocation> respawnMap = new HashMap<>(
            player.get(Keys.RESPAWN_LOCATIONS).orElse(Map.of()));
        respawnMap.put(corpseLocation.world().key(), forcedSpawn);
        player.offer(Keys.RESPAWN_LOCATIONS, respawnMap);

        // The result is only logged. Unlocking and cleanup run even when respawn returns false.
        boolean respawned = player.respawn();
        logger.info("Forced ghost respawn result: {}", respawned);
        unlockClientConnection(player);

        // Reapply ghost state and drop the temporary respawn override.
        Sponge.server().player(playerUuid).ifPresent(p -> {
            GhostStateEnforcer.apply(p);
            Map<ResourceKey, RespawnLocation> cleanupMap = new HashMap<>(
                p.get(Keys.RESPAWN_LOCATIONS).orElse(Map.of()));
            // Only the corpse-world override is dropped, so a later respawn does not reuse these
            // coordinates.
            cleanupMap.remove(corpseLocation.world().key());
            p.offer(Keys.RESPAWN_LOCATIONS, cleanupMap);
        });
    }

    /**
     * Forces a respawn at the captured death coordinates, unlocks the client
     * connection, then schedules the corpse spawn and ghost state 20 ticks later.
     */
    private void deferredSpawnCorpse(ServerPlayer player, ServerLocation corpseLocation, Inventory corpseInventory, UUID playerUuid) {
        RespawnLocation forcedSpawn = RespawnLocation.builder()
            .location(corpseLocation)
            .forceSpawn(true)
            .build();
        Map<ResourceKey, RespawnLocation> respawnMap = new HashMap<>(
            player.get(Keys.RESPAWN_LOCATIONS).orElse(Map.of()));
        respawnMap.put(corpseLocation.world().key(), forcedSpawn);
        player.offer(Keys.RESPAWN_LOCATIONS, respawnMap);

        boolean respawned = player.respawn();
        logger.info("Forced respawn result: {}", respawned);
        unlockClientConnection(player);
        // The override is dropped again, so a later respawn does not reuse these coordinates.
        Sponge.server().player(playerUuid).ifPresent(p -> {
            Map<ResourceKey, RespawnLocation> cleanupMap = new HashMap<>(
                p.get(Keys.RESPAWN_LOCATIONS).orElse(Map.of()));
            cleanupMap.remove(corpseLocation.world().key());
            p.offer(Keys.RESPAWN_LOCATIONS, cleanupMap);
        });

        // The corpse inventory lives only in this closure until the delayed task binds it to the
        // player.
        Task task = Task.builder()
            .plugin(container)
            .delay(Ticks.of(20))
            .execute(() -> spawnCorpseAndApplyGhostState(corpseLocation, corpseInventory, playerUuid))
            .build();
        Sponge.server().scheduler().submit(task);
    }

    /**
     * Restarts the vanilla client load timer on the player's connection via
     * reflection so movement is not frozen after the forced respawn.
     */
    private void unlockClientConnection(ServerPlayer player) {
        try {
            // getField finds only public fields. getDeclaredMethod does not search superclasses,
            // so the method must be declared on the connection's runtime class. Any failure is
            // logged and the respawn still stands.
            Class<?> vanillaPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            Field connectionField = vanillaPlayerClass.getField("connection");
            Object connection = connectionField.get(player);
            Method restartMethod = connection.getClass().getDeclaredMethod("restartClientLoadTimerAfterRespawn");
            restartMethod.setAccessible(true);
            restartMethod.invoke(connection);
            logger.info("Successfully unlocked client connection post-respawn.");
        } catch (Exception e) {
            logger.error("Failed to unlock client connection via reflection! Movement will be frozen.", e);
        }
    }

    /**
     * Spawns the corpse, keeps its chunk loaded with a ticket, binds it to the
     * player and applies ghost state to the respawned player.
     */
    private void spawnCorpseAndApplyGhostState(ServerLocation corpseLocation, Inventory corpseInventory, UUID playerUuid) {
        // If no corpse is spawned, nothing is bound and the corpse inventory goes back to the
        // player below. Ghost state is still applied.
        Optional<Entity> corpse = CorpseFactory.spawnCorpse(playerUuid, corpseLocation, container);
        corpse.ifPresent(entity -> {
            ServerWorld world = corpseLocation.world();
            Vector3d pos = corpseLocation.position();
            // Coordinates are floored before the chunk conversion so that negatives land in the
            // right chunk. For example, x = -0.5 floors to -1, while a plain cast gives 0.
            Vector3i chunkPos = world.engine().chunkLayout().forceToChunk(
                (int) Math.floor(pos.x()),
                (int) Math.floor(pos.y()),
                (int) Math.floor(pos.z())
            );
            // Ticket level 1. A failed request stores a null ticket, and the tether task then
            // skips renewing it.
            Optional<Ticket<UUID>> ticket = world.chunkManager().requestTicket(
                ticketType,
                chunkPos,
                playerUuid,
                1
            );
            GhostRegistry.bind(playerUuid, new GhostRegistry.CorpseData(
                entity,
                corpseInventory,
                world,
                ticket.orElse(null)
            ));
        });

        // Runs whether or not a corpse was bound. An offline player is only logged.
        Sponge.server().player(playerUuid).ifPresentOrElse(p -> {
            if (corpse.isEmpty()) {
                corpseInventory.slots().forEach(slot -> p.inventory().offer(slot.peek()));
            }
            GhostStateEnforcer.apply(p);
            logger.info("Ghost state applied to fresh player post-respawn. GameMode: {}", p.gameMode().get());
        }, () -> {
            logger.warn("Player {} not online after respawn delay; ghost state skipped.", playerUuid);
        });
    }
}
