/* Stand-in for Minecraft's FluidTags: the lava tag. */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public final class FluidTags {
    public static final TagKey LAVA = new TagKey(Identifier.parse("lava"));
}
