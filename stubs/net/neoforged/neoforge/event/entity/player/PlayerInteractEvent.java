/* Stand-in for NeoForge's PlayerInteractEvent and the interactions the code listens to. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent implements ICancellableEvent {
    private final InteractionHand hand;
    private InteractionResult result = InteractionResult.PASS;

    protected PlayerInteractEvent(ServerPlayer player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return this.result;
    }

    public void setCancellationResult(InteractionResult result) {
        this.result = result;
    }

    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(ServerPlayer player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return this.target;
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(ServerPlayer player) {
            super(player, InteractionHand.MAIN_HAND);
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(ServerPlayer player) {
            super(player, InteractionHand.MAIN_HAND);
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(ServerPlayer player) {
            super(player, InteractionHand.MAIN_HAND);
        }
    }
}
