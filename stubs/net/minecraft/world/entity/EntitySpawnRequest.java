/* Stand-in for the spawn request that EntityType.loadEntityRecursive takes. */
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean passengers) {
}
