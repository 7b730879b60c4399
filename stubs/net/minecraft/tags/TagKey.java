/* Stand-in for Minecraft's TagKey. */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey(Identifier location) {
}
