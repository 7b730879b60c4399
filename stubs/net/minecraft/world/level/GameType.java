/* Stand-in for Minecraft's GameType; a mode change rewrites the player's abilities, as in the game. */
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public void updatePlayerAbilities(Abilities a) {
        a.mayfly = this == CREATIVE || this == SPECTATOR;
        a.invulnerable = a.mayfly;
        a.flying = this == SPECTATOR || (a.flying && a.mayfly);
    }
}
