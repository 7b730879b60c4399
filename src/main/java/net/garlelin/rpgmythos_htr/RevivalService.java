package net.garlelin.rpgmythos_htr;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.effect.VanishState;
import org.spongepowered.api.entity.living.player.gamemode.GameModes;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.item.inventory.transaction.InventoryTransactionResult;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;

/**
 * Static service that performs ghost revival.
 *
 * <p>Can be called from two contexts:
 * <ol>
 *   <li>Normal in-session totem revive — ghost is online, player is present</li>
 *   <li>Offline claim on login — ghost is offline; revival completes when they connect</li>
 * </ol>
 */
public final class RevivalService {

    private RevivalService() {}

    /**
     * Attempts to revive the ghost identified by {@code ghostUuid}.
     *
     * @param ghostUuid          UUID of the ghost to revive
     * @param lootRecipientUuid  UUID of the player who triggered the revival (receives all loot)
     * @param logger             standard logger
     * @return true if revival was initiated; false if ghost state was not found
     */
    public static boolean revive(
            final UUID ghostUuid,
            final UUID lootRecipientUuid,
            final Logger logger) {

        // Once the ghost is unbound, a repeat call for the same UUID returns false here.
        if (!GhostRegistry.isGhost(ghostUuid)) {
            return false;
        }

        final GhostRegistry.CorpseData data = GhostRegistry.dataFor(ghostUuid);
        final GhostRegistry.PendingCorpseLoad pending = GhostRegistry.pendingFor(ghostUuid);
        // The corpse is either loaded (data) or awaiting load (pending). With neither available
        // there is nothing to loot or release, so revival is refused.
        if (data == null && pending == null) {
            return false;
        }

        // Snapshot loot before removing anything
        final List<ItemStack> loot = new ArrayList<>();
        // Loaded corpse data wins when both records exist.
        final Inventory inv =
                data != null ? data.inventory() : pending.inventory();
        for (Slot slot : inv.slots()) {
            final ItemStack stack = slot.peek();
            if (!stack.isEmpty()) {
                // Copies are taken so the loot outlives the corpse and its inventory, which are
                // removed below.
                loot.add(stack.copy());
            }
        }

        // Release corpse ticket and remove entity
        if (data != null) {
            if (data.ticket() != null) {
                // The ticket is released before the corpse is removed. Either record may carry no
                // ticket.
                data.world().chunkManager().releaseTicket(data.ticket());
            }
            data.corpse().remove();
        } else {
            if (pending.ticket() != null) {
                pending.world().chunkManager().releaseTicket(pending.ticket());
            }
            logger.warn("Corpse entity for {} was not loaded in memory during revival; ticket released.", ghostUuid);
        }

        // Unbinding happens only after the loot snapshot and corpse cleanup are done.
        GhostRegistry.unbind(ghostUuid);

        // Try to restore the ghost player immediately if online
        final Optional<ServerPlayer> onlineGhost = Sponge.server().player(ghostUuid);
        // Order matters for an online ghost: the player state is restored, then loot goes to the
        // reviver, not the ghost, and only then is the ghost moved.
        if (onlineGhost.isPresent()) {
            final ServerPlayer ghost = onlineGhost.get();
            restorePlayerToNormal(ghost, logger);
            deliverLoot(lootRecipientUuid, loot, logger);
            teleportToWorldSpawn(ghost, logger);
            logger.info("Revived ghost {} (online). Loot recipient: {}.", ghostUuid, lootRecipientUuid);
        } else {
            // Ghost is offline — an online reviver gets the loot now, and the revival record is
            // stashed for completion on login. It carries the loot only if nobody received it here.
            final boolean reviverOnline = Sponge.server().player(lootRecipientUuid).isPresent();
            if (reviverOnline) {
                deliverLoot(lootRecipientUuid, loot, logger);
            }
            GhostRegistry.stashPendingRevival(ghostUuid, reviverOnline ? List.of() : loot);
            logger.info("Revived ghost {} (offline). Loot recipient: {}.", ghostUuid, lootRecipientUuid);
        }

        return true;
    }

    /**
     * Completes a pending offline revival when the ghost player logs back in.
     *
     * @param player  the newly spawned player
     * @param pending the pending revival record (loot already populated)
     * @param logger  standard logger
     */
    public static void completePendingRevival(
            final ServerPlayer player,
            final GhostRegistry.PendingRevival pending,
            final Logger logger) {

        restorePlayerToNormal(player, logger);
        deliverLoot(player.uniqueId(), pending.loot(), logger);
        teleportToWorldSpawn(player, logger);
        logger.info("Completed pending offline revival for {} on login.", player.name());
    }

    private static void restorePlayerToNormal(
            final ServerPlayer player, final Logger logger) {
        // Undoes ghost traits: survival mode, no flight, damage, visibility and vanish back to
        // normal.
        player.offer(Keys.GAME_MODE, GameModes.SURVIVAL.get());
        player.offer(Keys.CAN_FLY, false);
        player.offer(Keys.IS_FLYING, false);
        player.offer(Keys.INVULNERABLE, false);
        player.offer(Keys.IS_INVISIBLE, false);
        player.offer(Keys.VANISH_STATE, VanishState.unvanished());
    }

    private static void deliverLoot(
            final UUID recipientUuid,
            final List<ItemStack> loot,
            final Logger logger) {

        // With empty loot, no recipient lookup happens and no warning is logged.
        if (loot.isEmpty()) return;

        final Optional<ServerPlayer> recipient = Sponge.server().player(recipientUuid);
        if (recipient.isEmpty()) {
            // An offline recipient receives nothing. The loot is dropped with only this warning.
            logger.warn("Loot recipient {} is offline at delivery time; loot cannot be delivered.", recipientUuid);
            return;
        }

        for (final ItemStack stack : loot) {
            final InventoryTransactionResult result = recipient.get().inventory().offer(stack);
            // If main inventory didn't fit everything, put the rest in the ender chest
            for (final ItemStackSnapshot rejected : result.rejectedItems()) {
                // ItemStackSnapshot implements ItemStackLike
                final InventoryTransactionResult enderResult = recipient.get().enderChestInventory().offer(rejected);
                // Whatever neither the main inventory nor the ender chest accepts is lost. One
                // warning is logged per rejected snapshot.
                if (!enderResult.rejectedItems().isEmpty()) {
                    logger.warn("Could not fit revived loot into inventory or ender chest for {}; item lost.",
                            recipient.get().name());
                }
            }
        }
    }

    private static void teleportToWorldSpawn(
            final ServerPlayer player, final Logger logger) {
        // Use overworld's spawn position; fall back to the first loaded world if
        // overworld is unavailable
        final ServerWorld targetWorld =
                Sponge.server().worldManager().world(
                        ResourceKey.minecraft("overworld"))
                        .orElse(Sponge.server().worldManager().worlds().iterator().next());
        final ServerLocation worldSpawn = ServerLocation.of(
                targetWorld,
                targetWorld.properties().spawnPosition()
        );
        player.setLocation(worldSpawn);
        logger.info("Teleported revived player {} to world spawn.", player.name());
    }
}
