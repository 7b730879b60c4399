/*
 * Keeps registered corpse entities from dying. When GhostRegistry maps the dying entity to an
 * owner, the death is cancelled and the corpse is healed. It is then moved to ground found by
 * CorpseFactory.snapToGround, and its chunk ticket and registry binding are moved with it. Deaths
 * of any other entity pass through untouched.
 */
package net.garlelin.rpgmythos_htr;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.entity.DestructEntityEvent;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.Ticket;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;

public final class CorpseDeathListener {
    private final Logger logger;
    private final TicketType<UUID> ticketType;

    public CorpseDeathListener(Logger logger, TicketType<UUID> ticketType) {
        this.logger = logger;
        this.ticketType = ticketType;
    }

    @Listener
    public void onCorpseDeath(final DestructEntityEvent.Death event) {
        final Entity entity = event.entity();
        final UUID ownerUuid = GhostRegistry.ownerOfCorpse(entity.uniqueId());

        // A null owner means the entity is not a corpse, so nothing is cancelled.
        if (ownerUuid == null) {
            return;
        }

        // An entity with no MAX_HEALTH value is healed to 20 by the reset that follows.
        event.setCancelled(true);

        // Ensure health is fully restored
        final double maxHealth = entity.get(Keys.MAX_HEALTH).orElse(20.0);
        entity.offer(Keys.HEALTH, maxHealth);

        logger.info("Prevented death of corpse for player {}. Relocating to safe ground.", ownerUuid);

        // 1. Calculate Safe Location (Snap to Ground + Safe Logic)
        final ServerLocation currentLoc = entity.serverLocation();
        final ServerLocation safeLoc = CorpseFactory.snapToGround(currentLoc);

        // 2. Teleport Corpse
        entity.setLocation(safeLoc);

        // 3. Update Registry (Chunk Loading)
        final GhostRegistry.CorpseData data = GhostRegistry.dataFor(ownerUuid);

        // Without a registry entry the corpse is still moved, but no ticket is released or
        // requested.
        if (data != null) {
            // Release old ticket
            if (data.ticket() != null) {
                // The release goes through the world stored in the binding; a null ticket, left
                // when an earlier request came back empty, is skipped.
                data.world().chunkManager().releaseTicket(data.ticket());
            }

            // Request new ticket at the safe location, in the world of the safe location
            final ServerWorld newWorld = safeLoc.world();
            final Vector3d pos = safeLoc.position();

            // Flooring before the cast matters for negative coordinates: x = -0.5 floors to block
            // -1, while a plain cast gives 0 and can land in the neighbouring chunk.
            final Vector3i chunkPos = newWorld.engine().chunkLayout()
                    .forceToChunk((int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));

            // An empty result is bound as a null ticket; the old binding's inventory is carried
            // over unchanged.
            final Optional<Ticket<UUID>> newTicket = newWorld.chunkManager().requestTicket(ticketType, chunkPos,
                    ownerUuid, 1);

            // Update Registry
            GhostRegistry.bind(ownerUuid,
                    new GhostRegistry.CorpseData(entity, data.inventory(), newWorld, newTicket.orElse(null)));
        }
    }
}
