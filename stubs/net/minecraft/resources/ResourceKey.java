/* Stand-in for Minecraft's ResourceKey: interned, so keys compare with ==, as in the game. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the game's keys, these hold no registry name, so equal locations from any two registries
 * give one and the same key.
 */
public final class ResourceKey<T> {
    private static final Map<Identifier, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final Identifier location;

    private ResourceKey(Identifier location) {
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(Identifier location) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(location, ResourceKey::new);
    }

    public static <T> Codec<ResourceKey<T>> codec() {
        return Identifier.CODEC.xmap(ResourceKey::create, ResourceKey::location);
    }

    public Identifier location() {
        return this.location;
    }

    @Override
    public String toString() {
        return this.location.toString();
    }
}
