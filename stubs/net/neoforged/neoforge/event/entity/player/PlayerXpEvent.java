/* Stand-in for NeoForge's PlayerXpEvent: XP point and level changes. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerXpEvent extends PlayerEvent {
    protected PlayerXpEvent(ServerPlayer player) {
        super(player);
    }

    public static class XpChange extends PlayerXpEvent implements ICancellableEvent {
        public XpChange(ServerPlayer player) {
            super(player);
        }
    }

    public static class LevelChange extends PlayerXpEvent implements ICancellableEvent {
        public LevelChange(ServerPlayer player) {
            super(player);
        }
    }
}
