/*
 * Chooses where a corpse is placed: snap takes a death position and runs searches of widening
 * scope, returning the first spot found. Each candidate is tested by isSafe, which needs solid
 * ground, loaded chunks and clear lava-free room above. Every search reads only chunks that are
 * already loaded; only the final spawn fallback loads a chunk. The returned position is the top
 * face of the found block, centred in its column except for the same-column searches, which keep
 * the death x and z.
 */
package net.garlelin.rpgmythos_htr;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a safe landing spot near a death point: first within {@value #PROXIMITY_DEPTH}
 * blocks below it, then in its column, then within {@value #HORIZONTAL_RADIUS} blocks
 * horizontally, and finally at the spawn point.
 */
public final class GroundSnapper {

	private static final int HORIZONTAL_RADIUS = 50;

	// The region near the death point: columns within PROXIMITY_RADIUS of the death
	// column, each scanned down to PROXIMITY_DEPTH blocks below the death y.
	private static final int PROXIMITY_RADIUS = 2;

	private static final int PROXIMITY_DEPTH = 4;

	private GroundSnapper() {
	}

	public static Vec3 snap(ServerLevel level, Vec3 death) {
		// Mth.floor maps negative coordinates to the right block: x = -0.5 gives -1, not 0.
		int x = Mth.floor(death.x);
		int z = Mth.floor(death.z);
		int minY = level.getMinY();
		int maxY = level.getMaxY();
		// The clamp makes a death below the world, such as in the void, start its search at minY.
		int deathY = Mth.clamp(Mth.floor(death.y), minY, maxY);

		// 1. Near the death point: highest safe ground within a small radius,
		//    capped at PROXIMITY_DEPTH below the death y.
		Vec3 best = null;
		int bestY = Integer.MIN_VALUE;
		// Example: a death at y 64 scans 64 down to 60, five levels. Near the bottom of the world
		// the floor stops at minY.
		int floor = Math.max(minY, deathY - PROXIMITY_DEPTH);
		// A radius of 2 gives a 5 × 5 square of 25 columns around the death column.
		for (int dx = -PROXIMITY_RADIUS; dx <= PROXIMITY_RADIUS; dx++) {
			for (int dz = -PROXIMITY_RADIUS; dz <= PROXIMITY_RADIUS; dz++) {
				int cx = x + dx;
				int cz = z + dz;
				for (int y = deathY; y >= floor; y--) {
					if (isSafe(level, cx, y, cz)) {
						// Keeps the highest hit across columns; on a tie the first column scanned
						// wins.
						if (y > bestY) {
							bestY = y;
							best = new Vec3(cx + 0.5, y + 1.0, cz + 0.5);
						}
						// The first safe y going down is the top one in this column, so lower ones
						// could never beat it.
						break;
					}
				}
			}
		}
		if (best != null) {
			return best;
		}

		// 2. Below the death point within the same column, dropping as low as needed.
		for (int y = deathY; y >= minY; y--) {
			if (isSafe(level, x, y, z)) {
				return new Vec3(death.x, y + 1.0, death.z);
			}
		}

		// 3. Nothing below: climb from just above the death point to the build ceiling.
		for (int y = deathY + 1; y <= maxY; y++) {
			if (isSafe(level, x, y, z)) {
				return new Vec3(death.x, y + 1.0, death.z);
			}
		}

		// 4. Rings outward: the top ground of any already-loaded column within
		//    HORIZONTAL_RADIUS. One MutableBlockPos is reused for the chunk probes.
		BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
		// Each ring visits only the border of the (2r+1)² square, 8r columns, so no column is
		// checked twice.
		for (int r = 1; r <= HORIZONTAL_RADIUS; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					if (Math.abs(dx) == r || Math.abs(dz) == r) {
						int cx = x + dx;
						int cz = z + dz;
						// Only x and z matter to hasChunkAt, so y 0 is enough.
						if (level.hasChunkAt(probe.set(cx, 0, cz))) {
							// The heightmap gives the y above the top motion-blocking block;
							// subtracting 1 gives that block itself.
							int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
							// A ground below minY means the column has no blocking block at all.
							if (ground >= minY && isSafe(level, cx, ground, cz)) {
								return new Vec3(cx + 0.5, ground + 1.0, cz + 0.5);
							}
						}
					}
				}
			}
		}

		// 5. Fallback: the level's spawn point, with its chunk loaded. The End uses
		//    its fixed spawn point.
		BlockPos fb;
		if (level.dimension() == Level.END) {
			fb = ServerLevel.END_SPAWN_POINT;
		} else {
			LevelData.RespawnData rd = level.getRespawnData();
			if (rd.dimension() != level.dimension()) {
				// The spawn is in another dimension: stay at the death point.
				return new Vec3(death.x, deathY, death.z);
			}
			fb = rd.pos();
		}
		// Shifting by 4 converts block coordinates to chunk coordinates; getChunk loads the spawn
		// chunk so the corpse can be added there.
		level.getChunk(fb.getX() >> 4, fb.getZ() >> 4);
		return new Vec3(fb.getX() + 0.5, fb.getY(), fb.getZ() + 0.5);
	}

	/** Solid block at (x,y,z) with a loaded 3x3 area and a lava-free 3x3x2 clearance above. */
	private static boolean isSafe(ServerLevel level, int x, int y, int z) {
		// Needs room for two blocks above y; with maxY 319, y 317 passes and y 318 fails because
		// 320 > 319.
		if (y < level.getMinY() || y + 2 > level.getMaxY()) {
			return false;
		}
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// All 9 columns must be in loaded chunks before any getBlockState, so the
		// check never loads or generates chunks.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (!level.hasChunkAt(p.set(x + dx, y, z + dz))) {
					return false;
				}
			}
		}
		// The block underfoot must have collision.
		if (!blocksMotion(level, p.set(x, y, z), level.getBlockState(p))) {
			return false;
		}
		// 2-block clearance for the player's head and body room.
		for (int dy = 1; dy <= 2; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					p.set(x + dx, y + dy, z + dz);
					BlockState s = level.getBlockState(p);
					// Lava anywhere in the 3x3x2 space is rejected too.
					if (blocksMotion(level, p, s) || s.getFluidState().is(FluidTags.LAVA)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Whether the block has a non-empty collision shape. */
	private static boolean blocksMotion(ServerLevel level, BlockPos pos, BlockState s) {
		// Blocks such as grass or open air have an empty shape and do not count as ground or as
		// obstruction.
		return !s.getCollisionShape(level, pos).isEmpty();
	}
}
