/* Stand-in for Minecraft's Level: the dimension keys; every level here is a server level. */
package net.minecraft.world.level;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Identifier.parse("the_end"));
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec();

    public boolean isClientSide() {
        return false;
    }
}
