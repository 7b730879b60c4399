package net.garlelin.rpgmythos_htr;

import java.util.UUID;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.data.DataTransactionResult;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.data.type.HandTypes;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.entity.InteractEntityEvent;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;

/**
 * Handles totem-on-entity interaction for ghost revival.
 *
 * <p>Validation sequence:
 * <ol>
 *   <li>Target entity must be a known corpse UUID.</li>
 *   <li>Reviver must not be a ghost.</li>
 *   <li>Reviver must be crouching.</li>
 *   <li>Held item must be {@link ItemTypes#TOTEM_OF_UNDYING}.</li>
 *   <li>Reviver must have at least {@value #REVIVAL_LEVEL_COST} XP levels.</li>
 * </ol>
 * On success, the event is cancelled, one totem and the levels are consumed, and
 * {@link RevivalService#revive} is called.
 */
public final class RevivalListener {

    /**
     * Levels needed per revival, checked before anything is taken: a reviver at level 42 ends at
     * level 12.
     */
    private static final int REVIVAL_LEVEL_COST = 30;

    private final Logger logger;

    public RevivalListener(final Logger logger) {
        this.logger = logger;
    }

    @Listener
    public void onReviveAttempt(final InteractEntityEvent.Secondary.On event) {
        // Only interactions caused by a player are handled. Any other cause leaves the event
        // untouched.
        event.cause().first(ServerPlayer.class).ifPresent(reviver -> {
            final UUID corpseUuid = event.entity().uniqueId();
            final UUID ownerUuid = GhostRegistry.ownerOfCorpse(corpseUuid);
            if (ownerUuid == null) return; // not a known corpse

            if (GhostRegistry.isGhost(reviver.uniqueId())) return; // ghosts can't revive

            // Crouching is required, so an ordinary right-click on a corpse returns before the
            // event is cancelled.
            if (!reviver.sneaking().get()) return;

            final ItemStack heldItem = reviver.itemInHand(HandTypes.MAIN_HAND.get());
            // Only the main hand is checked, so a totem held in the off hand does not count.
            if (heldItem.type() != ItemTypes.TOTEM_OF_UNDYING.get()) return;

            final int level = reviver.experienceLevel().get();
            // Too few levels only sends a message. The event is not cancelled and nothing is
            // taken.
            if (level < REVIVAL_LEVEL_COST) {
                reviver.sendMessage(Identity.nil(),
                        Component.text("You need " + REVIVAL_LEVEL_COST + " levels to perform this revival.",
                                NamedTextColor.RED));
                return;
            }

            // Cancel the interaction
            event.setCancelled(true);

            // consume one totem
            if (heldItem.quantity() <= 1) {
                reviver.setItemInHand(HandTypes.MAIN_HAND.get(), ItemStack.empty());
            } else {
                // A stack of 3 becomes 2, and the reduced stack is written back to the main hand
                // explicitly.
                heldItem.setQuantity(heldItem.quantity() - 1);
                reviver.setItemInHand(HandTypes.MAIN_HAND.get(), heldItem);
            }

            // deduct levels
            final DataTransactionResult xpResult = reviver.offer(Keys.EXPERIENCE_LEVEL, level - REVIVAL_LEVEL_COST);
            // A failed level deduction is only logged. The totem is already gone and the revival
            // still goes ahead.
            if (!xpResult.isSuccessful()) {
                logger.warn("XP deduction failed for {}: {}", reviver.name(), xpResult);
            }

            // This runs only after the totem and levels have been taken, so a false result refunds
            // nothing.
            final boolean revived = RevivalService.revive(ownerUuid, reviver.uniqueId(), logger);

            if (revived) {
                reviver.sendMessage(Identity.nil(),
                        Component.text("Revival successful!", NamedTextColor.GREEN));
            } else {
                // Ghost state was already cleared. The totem and levels are already
                // consumed above and are not refunded.
                reviver.sendMessage(Identity.nil(),
                        Component.text("Revival failed \u2014 ghost state was already cleared.", NamedTextColor.YELLOW));
            }
        });
    }
}
