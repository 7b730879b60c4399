/* Stand-in for Minecraft's MobEffects: effects are named by id. */
package net.minecraft.world.effect;

public final class MobEffects {
    public static final String INVISIBILITY = "minecraft:invisibility";
}
