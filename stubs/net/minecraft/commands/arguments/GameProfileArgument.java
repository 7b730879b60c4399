/*
 * Stand-in for Minecraft's GameProfileArgument: a player name (online, or one the server has seen)
 * or @a for every online player.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class GameProfileArgument implements ArgumentType<String> {
    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    @Override
    public String parse(String word) {
        return word;
    }

    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        String word = ctx.getArgument(name, String.class);
        MinecraftServer server = ctx.getSource().getServer();
        // Only @a is read as a selector, and any other word, @p included, is looked up as a name,
        // unlike Minecraft's full selector support.
        if (word.equals("@a")) {
            return server.getPlayerList().getPlayers().stream().map(p -> new NameAndId(p.getUUID(), p.getPlainTextName())).toList();
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(word);
        UUID id = online != null ? online.getUUID() : server.profiles.get(word);
        if (id == null) throw new CommandSyntaxException("That player does not exist");
        return List.of(new NameAndId(id, word));
    }
}
