/*
 * Stand-in for Minecraft's ServerLevel: flat generated terrain (none in the End) plus set blocks,
 * loaded chunks, the entities of loaded chunks and, for unloaded chunks, their saved values ("on
 * disk"), which come back through the join hook when the chunk loads again.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

/**
 * Each call builds a new RegistryAccess here, whereas the real level hands back the server's
 * single shared registry access.
 */
public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private static final BlockState AIR = BlockState.of("air");
    private static final BlockState STONE = BlockState.of("stone");
    private static final int VIEW = 2;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int maxY;
    private final int surface;
    private final DimensionDataStorage storage;
    public int topSet = Integer.MIN_VALUE;
    public final Map<Long, BlockState> blocks = new HashMap<>();
    public final Set<Long> loaded = new HashSet<>();
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();
    public final Map<Long, List<Map<?, ?>>> disk = new HashMap<>();
    /** Chunk tickets: ticket to chunk; a ticketed chunk stays loaded. */
    public final Map<Object, Long> tickets = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int maxY, int surface) {
        this.server = server;
        this.dimension = dimension;
        this.minY = minY;
        this.maxY = maxY;
        this.surface = surface;
        this.storage = new DimensionDataStorage(server.dir.resolve("world/data"));
    }

    public static long chunk(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3ffffff) << 38 | ((long) z & 0x3ffffff) << 12 | (y & 0xfff);
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public LevelData getLevelData() {
        return this.server;
    }

    public LevelData.RespawnData getRespawnData() {
        return this.server.getRespawnData();
    }

    public long getGameTime() {
        return this.server.gameTime;
    }

    public RegistryAccess registryAccess() {
        return new RegistryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return this.storage;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public Entity getEntity(UUID id) {
        return this.entities.get(id);
    }

    public BlockState getBlockState(BlockPos p) {
        BlockState set = this.blocks.get(key(p.getX(), p.getY(), p.getZ()));
        return set != null ? set : p.getY() <= this.surface && p.getY() >= this.minY ? STONE : AIR;
    }

    public void setBlock(BlockPos p, BlockState state) {
        this.blocks.put(key(p.getX(), p.getY(), p.getZ()), state);
        this.topSet = Math.max(this.topSet, p.getY());
    }

    /** The y above the column's top block that blocks motion (a solid block or lava). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.min(this.maxY, Math.max(this.topSet, this.surface)); y >= this.minY; y--) {
            BlockState s = getBlockState(p.set(x, y, z));
            if (s.solid() || s.id().path().equals("lava")) return y + 1;
        }
        return this.minY;
    }

    public boolean hasChunkAt(BlockPos p) {
        return this.loaded.contains(chunk(p.getX() >> 4, p.getZ() >> 4));
    }

    /**
     * Loads the chunk but returns nothing, whereas the real getChunk returns the chunk it loads.
     */
    public void getChunk(int cx, int cz) {
        loadChunk(cx, cz);
    }

    public boolean addWithUUID(Entity e) {
        return addEntity(e, false);
    }

    /** Adds an entity through the join hook; false if one with its id is here or the hook refuses it. */
    public boolean addEntity(Entity e, boolean fromDisk) {
        if (this.entities.containsKey(e.uuid)) return false;
        e.level = this;
        if (this.server.hooks.joinLevel(e, this, fromDisk)) return false;
        this.entities.put(e.uuid, e);
        loadAround(e);
        return true;
    }

    public void removeEntity(Entity e) {
        this.entities.remove(e.uuid, e);
    }

    public void loadAround(Entity e) {
        if (!(e instanceof ServerPlayer) || e.level != this || !this.entities.containsKey(e.uuid)) return;
        for (int dx = -VIEW; dx <= VIEW; dx++) {
            for (int dz = -VIEW; dz <= VIEW; dz++) loadChunk(((int) Math.floor(e.x) >> 4) + dx, ((int) Math.floor(e.z) >> 4) + dz);
        }
    }

    public void loadChunk(int cx, int cz) {
        if (!this.loaded.add(chunk(cx, cz))) return;
        List<Map<?, ?>> saved = this.disk.remove(chunk(cx, cz));
        if (saved == null) return;
        for (Map<?, ?> tag : saved) {
            EntityType.loadEntityRecursive((net.minecraft.nbt.CompoundTag) NbtOps.INSTANCE.fromJava(tag), this,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, false), e -> addEntity(e, true) ? e : null);
        }
    }

    /** Unloads a chunk that no ticket holds, saving its entities (not players) to disk. */
    public boolean unloadChunk(int cx, int cz) {
        long c = chunk(cx, cz);
        if (this.tickets.containsValue(c) || !this.loaded.remove(c)) return false;
        for (Entity e : new ArrayList<>(this.entities.values())) {
            if (!(e instanceof ServerPlayer) && chunkOf(e) == c) {
                this.entities.remove(e.uuid);
                toDisk(e);
            }
        }
        return true;
    }

    public void toDisk(Entity e) {
        Map<String, Object> tag = new HashMap<>();
        e.save(tag);
        this.disk.computeIfAbsent(chunkOf(e), k -> new ArrayList<>()).add(tag);
    }

    private static long chunkOf(Entity e) {
        return chunk((int) Math.floor(e.x) >> 4, (int) Math.floor(e.z) >> 4);
    }
}
