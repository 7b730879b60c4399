/*
 * Runs a repeating scheduler task every 10 ticks over the online players. For each registered
 * ghost it reapplies ghost state, renews the corpse chunk ticket and pulls the player back within
 * MAX_TETHER_DISTANCE of the corpse. A ghost whose corpse has not been found is instead held near
 * the saved position. Once the corpse entity appears, it is promoted from pending to bound. start
 * must run before tick, because tick logs through the static logger that start sets.
 */
package net.garlelin.rpgmythos_htr;

import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.plugin.PluginContainer;

/**
 * Repeating server task that enforces all per-ghost invariants on a fixed interval.
 *
 * <p>Runs every 10 ticks (500 ms). For each ghost player it applies
 * {@link GhostStateEnforcer#apply(ServerPlayer)} immediately, renews the corpse
 * chunk ticket, and hard-clamps the player to 50 blocks of their corpse.</p>
 */
public final class GhostTetherTask {

    /**
     * Radius in blocks. A player beyond it is moved onto the sphere of this radius around the
     * anchor, along the line from the anchor to the player.
     */
    public static final double MAX_TETHER_DISTANCE = 50.0;
    /**
     * Counts cycles since start across all players. The pose lookup only runs while it is at most
     * 20, that is during the first 20 cycles (200 ticks).
     */
    private static int tickCounter = 0;
    private static Logger logger;

    /**
     * Each call submits another repeating task.
     */
    public static void start(PluginContainer container, Logger logger) {
        GhostTetherTask.logger = logger;
        Task task = Task.builder()
            .plugin(container)
            .interval(Ticks.of(10))
            .execute(GhostTetherTask::tick)
            .build();

        Sponge.server().scheduler().submit(task);
    }

    private static void tick() {
        tickCounter++;
        for (ServerPlayer player : Sponge.server().onlinePlayers()) {
            if (!GhostRegistry.isGhost(player.uniqueId())) {
                continue;
            }

            // Runs before any corpse checks, so ghost state is enforced even when the corpse is
            // removed or unloaded.
            GhostStateEnforcer.apply(player);

            GhostRegistry.CorpseData data = GhostRegistry.dataFor(player.uniqueId());
            if (data != null) {
                if (data.ticket() != null) {
                    // Renewing every 10 ticks keeps the ticket, created with a 1200-tick lifetime,
                    // from lapsing while the ghost is online.
                    data.world().chunkManager().renewTicket(data.ticket());
                }

                Entity corpse = data.corpse();
                if (corpse.isRemoved()) {
                    // Corpse is gone. Keep ghost state but do not tether to a removed entity.
                    continue;
                }

                if (!corpse.isLoaded()) {
                    // Corpse not loaded yet; skip tethering this cycle.
                    continue;
                }

                // During the first cycles, reflectively query the corpse's vanilla pose.
                if (tickCounter <= 20) {
                    // Any failure here is logged rather than thrown, so the tether below still
                    // runs in the same cycle.
                    try {
                        Class.forName("net.minecraft.world.entity.Pose");
                        Method getPoseMethod = corpse.getClass().getMethod("getPose");
                        getPoseMethod.invoke(corpse);
                    } catch (Exception e) {
                        logger.error("Debug pose tether failed", e);
                    }
                }

                Vector3d corpsePos = corpse.position();
                Vector3d playerPos = player.position();
                // Example: corpse at (0,64,0) and player at (60,64,80) gives distance 100.
                double distance = playerPos.distance(corpsePos);

                if (distance > MAX_TETHER_DISTANCE) {
                    // For the example, direction is (0.6,0,0.8) and clamped is (30,64,40), which
                    // is exactly 50 blocks from the corpse.
                    Vector3d direction = playerPos.sub(corpsePos).normalize();
                    Vector3d clamped = corpsePos.add(direction.mul(MAX_TETHER_DISTANCE));
                    player.setPosition(clamped);
                }
                // A bound ghost has been handled here, so the pending lookup below is skipped.
                continue;
            }

            GhostRegistry.PendingCorpseLoad pending = GhostRegistry.pendingFor(player.uniqueId());
            if (pending != null) {
                // The ticket is renewed while waiting too, so the chunk can load and the corpse
                // can be found.
                if (pending.ticket() != null) {
                    pending.world().chunkManager().renewTicket(pending.ticket());
                }

                // Present only once the corpse entity is loaded in that world.
                Optional<Entity> optCorpse = pending.world().entity(pending.corpseUuid());
                if (optCorpse.isPresent()) {
                    Entity corpse = optCorpse.get();
                    // Bind happens before the pending entry is removed, so the player remains a
                    // ghost for isGhost at every point.
                    GhostRegistry.bind(player.uniqueId(), new GhostRegistry.CorpseData(
                        corpse, pending.inventory(), pending.world(), pending.ticket()));
                    GhostRegistry.removePendingBinding(player.uniqueId());
                    Vector3d corpsePos = corpse.position();
                    Vector3d playerPos = player.position();
                    double distance = playerPos.distance(corpsePos);
                    if (distance > MAX_TETHER_DISTANCE) {
                        Vector3d direction = playerPos.sub(corpsePos).normalize();
                        player.setPosition(corpsePos.add(direction.mul(MAX_TETHER_DISTANCE)));
                    }
                } else {
                    // Corpse not loaded yet; clamp player to saved position if they drift too far
                    Vector3d playerPos = player.position();
                    // With no corpse yet, the saved position acts as the anchor for the same
                    // clamp.
                    double distance = playerPos.distance(pending.savedPosition());
                    if (distance > MAX_TETHER_DISTANCE) {
                        Vector3d direction = playerPos.sub(pending.savedPosition()).normalize();
                        player.setPosition(pending.savedPosition().add(direction.mul(MAX_TETHER_DISTANCE)));
                    }
                }
            }
        }
    }
}
