package net.garlelin.rpgmythos_htr;

import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.entity.living.player.RespawnPlayerEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.plugin.PluginContainer;

/**
 * Sends ghost players to their corpse on login and join. Applies ghost state after respawn and
 * join.
 */
public final class GhostConversionListener {

    private final PluginContainer container;
    private final Logger logger;

    public GhostConversionListener(final PluginContainer container, final Logger logger) {
        this.container = container;
        this.logger = logger;
    }

    @Listener
    public void onRespawnPost(final RespawnPlayerEvent.Post event) {
        final ServerPlayer player = event.entity();

        if (!GhostRegistry.isGhost(player.uniqueId())) {
            return;
        }

        GhostStateEnforcer.applyInitial(player);
    }

    @Listener
    public void onPlayerLogin(final ServerSideConnectionEvent.Login event) {
        final UUID playerUuid = event.profile().uniqueId();

        // 1. Check for Pending Revivals before the ghost registry
        final GhostRegistry.PendingRevival pending = GhostRegistry.consumePendingRevival(playerUuid);
        // A pending revival takes priority over ghost routing. The player object is not available
        // during Login, so restoration runs one tick later and looks the player up by UUID. If the
        // player is gone by then, the revival is stashed again for the next login.
        if (pending != null) {
            // Schedule restoration for 1 tick later
            Sponge.server().scheduler().submit(Task.builder()
                    .plugin(container)
                    .delay(Ticks.of(1))
                    .execute(() -> {
                        Sponge.server().player(playerUuid).ifPresentOrElse(p -> {
                            RevivalService.completePendingRevival(p, pending, logger);
                        }, () -> GhostRegistry.stashPendingRevival(playerUuid, pending.loot()));
                    })
                    .build());
            // This also skips sending the player to a corpse for this login, even if the player is
            // still registered as a ghost.
            return; // Exit early, skip all ghost/pending load logic
        }

        if (!GhostRegistry.isGhost(playerUuid)) {
            return;
        }

        // 2. No pending revival, find where to send them (corpse location)
        ServerLocation corpseLoc = null;

        // A loaded corpse takes priority over the saved position of a pending load.
        final GhostRegistry.CorpseData data = GhostRegistry.dataFor(playerUuid);
        if (data != null) {
            corpseLoc = ServerLocation.of((ServerWorld) data.corpse().world(), data.corpse().position());
        } else {
            final GhostRegistry.PendingCorpseLoad pendingLoad = GhostRegistry.pendingFor(playerUuid);
            if (pendingLoad != null) {
                corpseLoc = ServerLocation.of(pendingLoad.world(), pendingLoad.savedPosition());
            }
        }

        // Without a corpse location, the login keeps its default destination.
        if (corpseLoc != null) {
            event.setToLocation(corpseLoc);
        }
    }

    @Listener
    public void onPlayerJoin(final ServerSideConnectionEvent.Join event) {
        // Join repeats the lookup and teleports the now-existing player. Ghost state is applied
        // even when no corpse location was found.
        final ServerPlayer player = event.player();
        if (!GhostRegistry.isGhost(player.uniqueId())) {
            return;
        }

        ServerLocation corpseLoc = null;

        // A. Corpse is loaded
        final GhostRegistry.CorpseData data = GhostRegistry.dataFor(player.uniqueId());
        if (data != null) {
            corpseLoc = ServerLocation.of((ServerWorld) data.corpse().world(), data.corpse().position());
        }

        // B. Corpse is pending
        else {
            final GhostRegistry.PendingCorpseLoad pending = GhostRegistry.pendingFor(player.uniqueId());
            if (pending != null) {
                corpseLoc = ServerLocation.of(pending.world(), pending.savedPosition());
            }
        }

        if (corpseLoc != null) {
            player.setLocation(corpseLoc);
        }

        GhostStateEnforcer.applyInitial(player);
    }
}
