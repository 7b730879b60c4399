/*
 * Stops ghosts from acting on the world. Entity right-clicks, entity attacks, block break starts,
 * block right-clicks, block changes and item pickups are each cancelled when the first
 * ServerPlayer in the event's cause is a ghost in GhostRegistry. Events with no ServerPlayer in
 * the cause, or caused by a living player, run normally. The handlers share no state.
 */
package net.garlelin.rpgmythos_htr;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.block.ChangeBlockEvent;
import org.spongepowered.api.event.block.InteractBlockEvent;
import org.spongepowered.api.event.entity.InteractEntityEvent;
import org.spongepowered.api.event.item.inventory.ChangeInventoryEvent;

public final class GhostGuardListener {

    private final Logger logger;

    public GhostGuardListener(final Logger logger) {
        this.logger = logger;
    }

    @Listener
    public void onEntityInteract(final InteractEntityEvent.Secondary.On event) {
        // Only the first ServerPlayer found in the cause is checked, so a ghost later in the cause
        // chain does not cancel the event.
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @Listener
    public void onEntityAttack(final InteractEntityEvent.Primary event) {
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @Listener
    public void onBlockInteractPrimary(final InteractBlockEvent.Primary.Start event) {
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @Listener
    public void onBlockInteractSecondary(final InteractBlockEvent.Secondary.Pre event) {
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @Listener
    public void onChangeBlock(final ChangeBlockEvent.All event) {
        // The whole event is cancelled, so every block change it carries is refused, not just one
        // transaction.
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }

    @Listener
    public void onGhostPickupItem(final ChangeInventoryEvent.Pickup.Pre event) {
        // Cancelling at the Pre stage leaves the item on the ground instead of taking it back
        // afterwards.
        event.cause().first(ServerPlayer.class).ifPresent(player -> {
            if (GhostRegistry.isGhost(player.uniqueId())) {
                event.setCancelled(true);
            }
        });
    }
}
