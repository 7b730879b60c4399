package net.garlelin.rpgmythos_htr;

import org.spongepowered.api.data.Keys;
import org.spongepowered.api.effect.VanishState;
import org.spongepowered.api.entity.living.player.gamemode.GameModes;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.util.Ticks;

/**
 * Centralized idempotent logic for ghost state enforcement.
 *
 * <p>Every method in this class is safe to call every tick or only once at death,
 * respawn, or login. It only modifies state that has actually drifted from the
 * desired baseline.</p>
 */
public final class GhostStateEnforcer {

    private GhostStateEnforcer() {}

    /**
     * Applies the desired ghost state to the given player: adventure mode,
     * flight allowed, invulnerable, invisible, not burning and vanished
     * without collisions.
     */
    public static void apply(ServerPlayer player) {
        // Each step offers only when the value differs, so repeated calls leave a player already
        // in ghost state untouched.
        if (player.gameMode().get() != GameModes.ADVENTURE.get()) {
            player.offer(Keys.GAME_MODE, GameModes.ADVENTURE.get());
        }

        if (!player.get(Keys.CAN_FLY).orElse(false)) {
            player.offer(Keys.CAN_FLY, true);
        }

        if (!player.get(Keys.INVULNERABLE).orElse(false)) {
            player.offer(Keys.INVULNERABLE, true);
        }

        // Mark the player entity as invisible in addition to vanishing.
        if (!player.get(Keys.IS_INVISIBLE).orElse(false)) {
            player.offer(Keys.IS_INVISIBLE, true);
        }

        // A missing FIRE_TICKS value reads as zero, so the offer runs only while the player is
        // actually burning.
        if (player.get(Keys.FIRE_TICKS).orElse(Ticks.zero()).ticks() > 0) {
            player.offer(Keys.FIRE_TICKS, Ticks.zero());
        }

        // Only the invisible flag is compared, so a vanished state that still has collisions is
        // not offered again.
        boolean currentlyVanished = player.get(Keys.VANISH_STATE).map(VanishState::invisible).orElse(false);
        if (!currentlyVanished) {
            player.offer(Keys.VANISH_STATE, VanishState.vanished().ignoreCollisions(true));
        }
    }

    /**
     * Like {@link #apply(ServerPlayer)} but also forces the player into flying
     * mode immediately.
     */
    public static void applyInitial(ServerPlayer player) {
        // IS_FLYING is set only here, not in apply. The tether task calls apply every run and so
        // does not force a landed ghost back into flight.
        apply(player);
        player.offer(Keys.IS_FLYING, true);
    }
}
