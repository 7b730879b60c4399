/* Stand-in for Minecraft's ResolvableProfile: a resolved player profile, stored as id and name. */
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.UUIDUtil;

public record ResolvableProfile(GameProfile profile) {
    /**
     * Needs both id and name, while the game's codec also reads a profile that has only one of
     * them.
     */
    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.profile.id()),
            Codec.STRING.fieldOf("name").forGetter(p -> p.profile.name())
    ).apply(i, (id, name) -> new ResolvableProfile(new GameProfile(id, name))));

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
