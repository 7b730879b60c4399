/* Stand-in for Minecraft's ChatFormatting: the chat colours the code uses. */
package net.minecraft;

public enum ChatFormatting {
    RED, GREEN, GRAY
}
