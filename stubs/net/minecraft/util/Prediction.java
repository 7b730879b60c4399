/* Stand-in for Minecraft's Prediction flag of Player.drop. */
package net.minecraft.util;

public enum Prediction {
    PREDICTED
}
