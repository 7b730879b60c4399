/* Stand-in for Minecraft's player Abilities. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
    public boolean invulnerable;
}
