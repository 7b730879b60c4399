/* Stand-in for NeoForge's PlayerTickEvent. */
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(ServerPlayer player) {
        super(player);
    }

    public static class Post extends PlayerTickEvent {
        public Post(ServerPlayer player) {
            super(player);
        }
    }
}
