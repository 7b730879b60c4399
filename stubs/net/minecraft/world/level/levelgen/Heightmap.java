/* Stand-in for Minecraft's Heightmap types. */
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        MOTION_BLOCKING
    }
}
