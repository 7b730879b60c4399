/* Stand-in for Minecraft's RegistryOps: ops that may read registries; here they hand on to the plain ops. */
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

public record RegistryOps<T>(DynamicOps<T> delegate) implements DynamicOps<T> {
    @Override
    public T fromJava(Object value) {
        return this.delegate.fromJava(value);
    }

    @Override
    public Object toJava(T value) {
        return this.delegate.toJava(value);
    }
}
