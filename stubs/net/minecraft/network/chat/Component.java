/* Stand-in for Minecraft's chat Component: literal text with an optional colour, printed as <colour>text. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Component(String getString, ChatFormatting color) {
    public static Component literal(String text) {
        return new Component(text, null);
    }

    public Component withStyle(ChatFormatting color) {
        return new Component(this.getString, color);
    }

    @Override
    public String toString() {
        return this.color == null ? this.getString : "<" + this.color.name().toLowerCase() + ">" + this.getString;
    }
}
