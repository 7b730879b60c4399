/*
 * Stand-in for Minecraft's BlockState: a block by id, solid unless it is air, a fluid or a plant;
 * lava carries the lava fluid tag.
 */
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(Identifier id) {
    private static final Set<String> OPEN = Set.of("air", "void_air", "cave_air", "lava", "water", "short_grass", "torch");

    public static BlockState of(String id) {
        return new BlockState(Identifier.parse(id));
    }

    public boolean solid() {
        return !OPEN.contains(this.id.path());
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return new VoxelShape(!solid());
    }

    public FluidState getFluidState() {
        return new FluidState(this.id.path().equals("lava") ? FluidTags.LAVA : null);
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
