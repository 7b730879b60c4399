/* Stand-in for Minecraft's MobEffectInstance; a duration of -1 is endless. */
package net.minecraft.world.effect;

public record MobEffectInstance(String effect, int duration, int amplifier, boolean ambient, boolean visible,
        boolean showIcon) {
}
