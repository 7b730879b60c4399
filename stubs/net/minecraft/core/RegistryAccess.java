/* Stand-in for Minecraft's RegistryAccess: makes the registry-aware ops for codecs. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public final class RegistryAccess {
    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
        return new RegistryOps<>(ops);
    }
}
