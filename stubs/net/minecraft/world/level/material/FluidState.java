/* Stand-in for Minecraft's FluidState: a block's fluid, answering tag checks. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(TagKey tag) {
    public boolean is(TagKey t) {
        return t.equals(this.tag);
    }
}
