/*
 * Stand-in for Minecraft's server: overworld, nether and end, players, game time, the hardcore flag,
 * the world spawn and the command dispatcher. The world (blocks, entities, players, game time) is
 * written to world/level.dat on save and read back on start; the overworld's data storage saves too.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import standin.host.Hooks;

public class MinecraftServer implements LevelData {
    public final Hooks hooks;
    public final Path dir;
    public final boolean hardcore;
    public long gameTime;
    /**
     * A public field here, whereas Minecraft reaches its dispatcher through
     * getCommands().getDispatcher().
     */
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /**
     * Minecraft keeps the names it has seen in a separate user cache file, not in level.dat.
     */
    public final Map<String, UUID> profiles = new HashMap<>();
    /**
     * Minecraft keeps each player's data in its own file under the world's playerdata folder.
     */
    public final Map<UUID, Map<?, ?>> playerData = new HashMap<>();
    public Supplier<ServerPlayer> playerFactory = ServerPlayer::new;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    /**
     * Fixed and never saved here, unlike Minecraft, which stores the world spawn in level.dat and
     * lets commands change it.
     */
    private final LevelData.RespawnData respawn = new LevelData.RespawnData(Level.OVERWORLD, new BlockPos(0, 64, 0), 0, 0);

    public MinecraftServer(Path dir, boolean hardcore, Hooks hooks) {
        this.dir = dir;
        this.hardcore = hardcore;
        this.hooks = hooks;
        // Only these three levels exist, whereas Minecraft makes one for each dimension in the
        // world's registry, so data packs can add more.
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, -64, 319, 63));
        this.levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, 0, 255, 63));
        this.levels.put(Level.END, new ServerLevel(this, Level.END, 0, 255, Integer.MIN_VALUE));
    }

    @Override
    public boolean isHardcore() {
        return this.hardcore;
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    public Collection<ServerLevel> levels() {
        return this.levels.values();
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public LevelData.RespawnData getRespawnData() {
        return this.respawn;
    }

    public void start() {
        this.hooks.registerCommands(this);
        load();
        this.hooks.started(this);
    }

    public void tick() {
        this.gameTime++;
        this.hooks.tick(this);
        new ArrayList<>(this.playerList.getPlayers()).forEach(this.hooks::playerTick);
    }

    public int runCommand(CommandSourceStack source, String command) {
        try {
            return this.commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            return 0;
        }
    }

    public void stop() {
        this.hooks.stopping(this);
        new ArrayList<>(this.playerList.getPlayers()).forEach(this.playerList::remove);
        save();
    }

    public void save() {
        overworld().getDataStorage().saveAndJoin();
        Map<String, Object> root = new HashMap<>();
        root.put("gameTime", this.gameTime);
        root.put("profiles", new HashMap<>(this.profiles));
        root.put("players", new HashMap<>(this.playerData));
        for (ServerLevel level : this.levels.values()) {
            List<Object> blocks = new ArrayList<>();
            level.blocks.forEach((k, s) -> blocks.add(List.of(k, s.toString())));
            for (Entity e : new ArrayList<>(level.entities.values())) {
                if (!(e instanceof ServerPlayer)) level.toDisk(e);
            }
            root.put(level.dimension().toString(), List.of(blocks, new HashMap<>(level.disk), level.topSet));
        }
        try {
            Files.createDirectories(this.dir.resolve("world"));
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(this.dir.resolve("world/level.dat")))) {
                out.writeObject(root);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        Path file = this.dir.resolve("world/level.dat");
        if (!Files.exists(file)) return;
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            Map<String, Object> root = (Map<String, Object>) in.readObject();
            this.gameTime = (Long) root.get("gameTime");
            this.profiles.putAll((Map<String, UUID>) root.get("profiles"));
            this.playerData.putAll((Map<UUID, Map<?, ?>>) root.get("players"));
            for (ServerLevel level : this.levels.values()) {
                List<Object> saved = (List<Object>) root.get(level.dimension().toString());
                for (Object o : (List<Object>) saved.get(0)) {
                    List<Object> b = (List<Object>) o;
                    long k = (Long) b.get(0);
                    level.blocks.put(k, BlockState.of((String) b.get(1)));
                }
                level.disk.putAll((Map<Long, List<Map<?, ?>>>) saved.get(1));
                level.topSet = (Integer) saved.get(2);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
