/*
 * Stand-in for Minecraft's PlayerList: players join (a new one at the world spawn, a known one from
 * its saved data) through the login hooks and leave with their data saved.
 */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public ServerPlayer getPlayer(UUID id) {
        return this.players.get(id);
    }

    /**
     * Matches the name exactly, case included, while the game's lookup ignores case.
     */
    public ServerPlayer getPlayerByName(String name) {
        return this.players.values().stream().filter(p -> p.getPlainTextName().equals(name)).findFirst().orElse(null);
    }

    public Collection<ServerPlayer> getPlayers() {
        return this.players.values();
    }

    public ServerPlayer join(String name, boolean op) {
        UUID id = this.server.profiles.computeIfAbsent(name,
                n -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)));
        ServerPlayer p = this.server.playerFactory.get();
        p.gameProfile = new GameProfile(id, name);
        p.uuid = id;
        p.permissionLevel = op ? 4 : 0;
        Map<?, ?> saved = this.server.playerData.get(id);
        ServerLevel level = this.server.overworld();
        if (saved != null) {
            p.load(saved);
            level = this.server.getLevel(ResourceKey.create(Identifier.parse((String) saved.get("Dimension"))));
        } else {
            var spawn = this.server.getRespawnData().pos();
            p.setPos(spawn.getX() + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()), spawn.getZ() + 0.5);
        }
        p.level = level;
        this.server.hooks.login(p);
        this.players.put(id, p);
        p.level.addEntity(p, false);
        this.server.hooks.loggedIn(p);
        return p;
    }

    /** Brings a dead player back at its respawn point, or else at the world spawn. */
    public boolean respawn(ServerPlayer p) {
        // This stub moves the same player object and returns only whether it was dead, while the
        // game's respawn builds a new ServerPlayer and returns that.
        if (!p.dead) return false;
        LevelData.RespawnData r = p.respawnConfig != null ? p.respawnConfig : this.server.getRespawnData();
        ServerLevel level = this.server.getLevel(r.dimension());
        BlockPos pos = p.respawnConfig != null ? r.pos() : p.adjustSpawnLocation(level, r.pos());
        p.respawnAt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return true;
    }

    public void remove(ServerPlayer p) {
        Map<String, Object> tag = new HashMap<>();
        p.save(tag);
        this.server.playerData.put(p.getUUID(), tag);
        p.level.removeEntity(p);
        this.players.remove(p.getUUID());
    }
}
