/* Stand-in for Minecraft's Mth: the math helpers the code calls. */
package net.minecraft.util;

public final class Mth {
    public static int floor(double d) {
        return (int) Math.floor(d);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
}
