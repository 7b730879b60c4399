/* Stand-in for Minecraft's VoxelShape: a full block or nothing. */
package net.minecraft.world.phys.shapes;

public record VoxelShape(boolean isEmpty) {
}
