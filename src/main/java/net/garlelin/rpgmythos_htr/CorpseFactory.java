package net.garlelin.rpgmythos_htr;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.block.BlockState;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.entity.EntityArchetype;
import org.spongepowered.api.entity.EntityTypes;
import org.spongepowered.api.entity.living.Human;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;
import org.spongepowered.plugin.PluginContainer;

/**
 * Static helpers for finding ground for a corpse and for spawning the corpse entity.
 */
public final class CorpseFactory {

    private static final Logger LOGGER = LogManager.getLogger(CorpseFactory.class);
    private static final int HORIZONTAL_SEARCH_RADIUS = 50;
    private static final int PROXIMITY_RADIUS = 2; // 5x5 block area check
    private static final int PROXIMITY_DEPTH = 4; // Scan 4 blocks down from death point

    private CorpseFactory() {
    }

    /**
     * Finds a safe spawn location.
     * 1. Check aggressively straight down (5x5 area) from death point.
     * 2. If unsafe, run wide spiral search to find ANY safe ground.
     * 3. If nothing is safe, fall back to world spawn.
     */
    public static ServerLocation snapToGround(final ServerLocation deathLocation) {
        // The returned y is one above a solid block, except for the world-spawn fallback.
        // Horizontal placement differs by phase: phase 1 centres on the block (+0.5), the centre
        // column keeps the exact death x/z, and ring hits use the block corner.
        final ServerWorld world = deathLocation.world();
        final Vector3d pos = deathLocation.position();

        // floor keeps negative coordinates in their containing block, so -0.3 becomes -1, not 0.
        final int x = (int) Math.floor(pos.x());
        final int z = (int) Math.floor(pos.z());
        final int deathY = (int) Math.floor(pos.y());
        final int minY = world.min().y();
        final int maxY = world.max().y();

        // --- PHASE 1: Aggressive Proximity Check (Straight Down) ---
        // Checks a 5x5 grid directly under the death location.
        // Finds the highest solid block that isn't submerged/suffocating.
        final ServerLocation proximity = findProximitySafeSpot(world, x, z, deathY, minY);
        // null means nothing safe was found in the 5x5 columns, scanned up to 5 levels down.
        if (proximity != null) {
            return proximity;
        }

        // --- PHASE 2: Wide Radius Search (Spiral) ---
        // Returns instantly upon ANY valid safe spot found.
        // Uses the highest block of each column on the ring.

        // Check center column first: downwards, then upwards
        for (int y = deathY; y >= minY; y--) {
            if (isSafeSpawnLocation(world, x, y, z))
                return ServerLocation.of(world, pos.x(), y + 1.0, pos.z());
        }
        // The upward scan runs only when nothing at or below deathY was safe. Lower ground is
        // preferred even when it is farther away.
        for (int y = deathY + 1; y <= maxY; y++) {
            if (isSafeSpawnLocation(world, x, y, z))
                return ServerLocation.of(world, pos.x(), y + 1.0, pos.z());
        }

        // Ring r is the perimeter of a (2r+1)-wide square: 8r columns, so r=1 is 8 and r=50 is
        // 400, up to 10,200 in total. Columns are visited in dx-then-dz order, so the first hit is
        // not always the closest by distance.
        for (int r = 1; r <= HORIZONTAL_SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only check the perimeter of the current ring
                    if (Math.abs(dx) != r && Math.abs(dz) != r)
                        continue;

                    final int checkX = x + dx;
                    final int checkZ = z + dz;

                    // Skip columns in chunks that are not loaded
                    final Vector3i chunkPos = world.engine().chunkLayout().forceToChunk(checkX, 0, checkZ);
                    // Columns in unloaded chunks are skipped, so the search only reads chunks that
                    // are already loaded.
                    if (!world.isChunkLoaded(chunkPos.x(), chunkPos.y(), chunkPos.z(), false)) {
                        continue;
                    }

                    // Find Highest Y at this column
                    int highestY = world.highestYAt(checkX, checkZ);

                    // Sanity check range
                    if (highestY < minY || highestY > maxY)
                        continue;

                    // Verify safety
                    if (isSafeSpawnLocation(world, checkX, highestY, checkZ)) {
                        LOGGER.info("Snapped corpse to nearest safe ground at {}, {}, {} (radius {})", checkX,
                                highestY + 1, checkZ, r);
                        // Unlike phase 1, this position is not centred on the block.
                        return ServerLocation.of(world, checkX, highestY + 1.0, checkZ);
                    }
                }
            }
        }

        // --- PHASE 3: Fallback to Global Spawn ---
        LOGGER.warn("No safe ground found within {} blocks of death location. Falling back to world spawn.",
                HORIZONTAL_SEARCH_RADIUS);
        // The spawn block position is used as-is, with no +1 offset.
        final Vector3i spawnPos = world.properties().spawnPosition();
        // The world spawn is used without a safety check.
        return ServerLocation.of(world, spawnPos.x(), spawnPos.y(), spawnPos.z());
    }

    /**
     * Returns the highest safe spot among the 25 columns, or null. Ties keep the first column
     * found, because the comparison is strict.
     */
    private static ServerLocation findProximitySafeSpot(ServerWorld world, int x, int z, int deathY, int minY) {
        ServerLocation best = null;
        double bestY = Double.NEGATIVE_INFINITY;

        for (int dx = -PROXIMITY_RADIUS; dx <= PROXIMITY_RADIUS; dx++) {
            for (int dz = -PROXIMITY_RADIUS; dz <= PROXIMITY_RADIUS; dz++) {
                int checkX = x + dx;
                int checkZ = z + dz;

                // Scan straight down from deathY
                int scanFloor = Math.max(minY, deathY - PROXIMITY_DEPTH);
                for (int y = deathY; y >= scanFloor; y--) {
                    if (isSafeSpawnLocation(world, checkX, y, checkZ)) {
                        // Found ground here. Is it the highest found so far?
                        if (y > bestY) {
                            bestY = y;
                            best = ServerLocation.of(world, checkX + 0.5, y + 1.0, checkZ + 0.5);
                        }
                        // Scanning runs top-down, so the first hit is this column's highest safe
                        // block.
                        break; // Found the ground in this column, stop scanning this column.
                    }
                }
            }
        }

        return best;
    }

    /**
     * The block at y must be solid. The 3x3 columns at y+1 and y+2 must not be solid. Any
     * neighbouring column in an unloaded chunk makes the spot unsafe.
     */
    private static boolean isSafeSpawnLocation(ServerWorld world, int x, int y, int z) {
        // Must be solid ground
        if (!isSolid(world, x, y, z))
            return false;

        // Check 3x3 footprint for airspace (enclosure protection)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Chunk safety check for neighbors
                Vector3i chunkPos = world.engine().chunkLayout().forceToChunk(x + dx, 0, z + dz);
                if (!world.isChunkLoaded(chunkPos.x(), chunkPos.y(), chunkPos.z(), false)) {
                    return false;
                }

                // The two blocks above the ground must not be solid
                if (isSolid(world, x + dx, y + 1, z + dz))
                    return false;
                if (isSolid(world, x + dx, y + 2, z + dz))
                    return false;
            }
        }

        return true;
    }

    /**
     * A missing IS_SOLID value or any exception counts as not solid, so a lookup failure marks a
     * spot unsafe instead of aborting the search.
     */
    private static boolean isSolid(final ServerWorld world, final int x, final int y, final int z) {
        try {
            final BlockState state = world.block(x, y, z);
            return state.get(Keys.IS_SOLID).orElse(false);
        } catch (final Exception exception) {
            return false;
        }
    }

    /**
     * Returns empty if the archetype cannot be applied. The corpse has no AI, is invulnerable,
     * persistent and non-transient.
     */
    public static Optional<Entity> spawnCorpse(final UUID playerUuid, final ServerLocation safeLocation,
            final PluginContainer container) {
        final EntityArchetype archetype = EntityArchetype.builder()
                .type(EntityTypes.HUMAN.get())
                .build();

        final Optional<Entity> corpse = archetype.apply(safeLocation);

        corpse.ifPresent(entity -> {
            entity.offer(Keys.IS_AI_ENABLED, false);
            entity.offer(Keys.INVULNERABLE, true);
            entity.offer(Keys.IS_PERSISTENT, true);
            entity.offer(Keys.TRANSIENT, false);

            // A skin is applied only when the spawned entity is a Human.
            if (entity instanceof Human human) {
                human.useSkinFor(playerUuid);
            }

            // Schedule pose update after 1 tick to ensure entity is fully spawned/registered
            Sponge.server().scheduler().submit(Task.builder()
                    .plugin(container)
                    .delay(Ticks.of(1))
                    .execute(() -> applyCorpsePose(entity))
                    .build());
        });

        return corpse;
    }

    /**
     * Sets the pose through reflection on the server's own Pose type. Any failure is only logged,
     * and the corpse keeps its default pose.
     */
    private static void applyCorpsePose(final Entity entity) {
        try {
            final Class<?> poseClass = Class.forName("net.minecraft.world.entity.Pose");
            // The constant name must match exactly, or valueOf throws IllegalArgumentException,
            // which the catch below handles.
            final Object targetPose = Enum.valueOf((Class<Enum>) poseClass, "SWIMMING");

            // getMethod finds only public methods, inherited ones included.
            final Method setPoseMethod = entity.getClass().getMethod("setPose", poseClass);
            setPoseMethod.invoke(entity, targetPose);
        } catch (Exception e) {
            LOGGER.error("Failed to set corpse pose via reflection!", e);
        }
    }
}
