/* Stand-in for Minecraft's NBT Tag; tags are Serializable so the stand-in server can write them to disk. */
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    default Tag copy() {
        return this;
    }
}
