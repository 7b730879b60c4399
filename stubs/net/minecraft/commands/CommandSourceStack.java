/* Stand-in for Minecraft's CommandSourceStack: the console or a player, with a permission level. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record CommandSourceStack(MinecraftServer getServer, ServerPlayer getPlayer, int permissionLevel) {
    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        if (this.getPlayer != null) this.getPlayer.sendSystemMessage(message);
        else System.out.println("[console] " + message);
    }

    /**
     * broadcastToOps is ignored, whereas Minecraft also tells other operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.literal(message.getString()).withStyle(net.minecraft.ChatFormatting.RED));
    }
}
