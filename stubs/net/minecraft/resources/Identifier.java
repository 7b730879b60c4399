/* Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:overworld. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;

public record Identifier(String namespace, String path) {
    public static final Codec<Identifier> CODEC = Codec.STRING.xmap(Identifier::parse, Identifier::toString);

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /**
     * Makes no character checks, whereas Minecraft's parse throws on an invalid namespace or path.
     */
    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, i), id.substring(i + 1));
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
