/*
 * Injects at the head of Entity.push and cancels pushing whenever either side is a ghost player or
 * a tracked corpse, so neither can shove or be shoved.
 */
package net.garlelin.rpgmythos_htr.mixin;

import net.garlelin.rpgmythos_htr.GhostData;
import net.garlelin.rpgmythos_htr.GhostService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityPushMixin {

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void htr$noPush(Entity other, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // This cheap type check skips the GhostData lookup when neither entity is a player or
        // mannequin.
        if (!relevant(self) && !relevant(other)) return;
        // Client-side pushes are left alone, because only the server has GhostData.
        if (!(self.level() instanceof ServerLevel sl)) return;

        GhostData d = GhostService.data(sl.getServer());
        if (excluded(d, self) || excluded(d, other)) ci.cancel();
    }

    private static boolean relevant(Entity e) {
        return e instanceof ServerPlayer || e instanceof Mannequin;
    }

    private static boolean excluded(GhostData d, Entity e) {
        if (e instanceof ServerPlayer sp) return d.isGhost(sp.getUUID());
        return e instanceof Mannequin && d.ownerOfCorpse(e.getUUID()) != null;
    }
}
