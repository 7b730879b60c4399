/*
 * The stand-in Sponge world side: server worlds over the world's levels, their chunk managers with
 * chunk tickets, and the faces of players and entities (players and the Human corpse are runtime
 * subclasses of the world's ServerPlayer and Mannequin), with data keys mapped onto world fields.
 */
package standin.sponge;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import org.spongepowered.api.block.BlockState;
import org.spongepowered.api.data.DataTransactionResult;
import org.spongepowered.api.data.Key;
import org.spongepowered.api.data.type.HandType;
import org.spongepowered.api.effect.VanishState;
import org.spongepowered.api.entity.EntityArchetype;
import org.spongepowered.api.entity.living.Human;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.entity.PlayerInventory;
import org.spongepowered.api.registry.RegistryTypes;
import org.spongepowered.api.util.RespawnLocation;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.Ticket;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;

final class SpongeWorld {
    private static final Map<ServerLevel, ServerWorld> WORLDS = new HashMap<>();

    private SpongeWorld() {
    }

    static ServerWorld world(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, l -> Face.of(ServerWorld.class, new WorldFace(l)));
    }

    static ServerPlayer newPlayer() {
        ServerPlayer p = Face.subclass(ServerPlayer.class, org.spongepowered.api.entity.living.player.server.ServerPlayer.class, EntityFace.class);
        Face.attach(p, new EntityFace(p));
        return p;
    }

    static Mannequin newHuman() {
        Mannequin m = Face.subclass(Mannequin.class, Human.class, EntityFace.class);
        Face.attach(m, new EntityFace(m));
        m.type = "sponge:human";
        return m;
    }

    /** A chunk ticket: its chunk and the game time it lapses at. */
    record TicketFace(ServerLevel level, long chunk, long[] expires, TicketType<?> type) {
    }

    static final class WorldFace {
        final ServerLevel level;

        WorldFace(ServerLevel level) {
            this.level = level;
        }

        public org.spongepowered.api.ResourceKey key() {
            return SpongeGame.key(this.level.dimension().toString());
        }

        public Object engine() {
            return Face.of(org.spongepowered.api.Server.class, new Object() {
                public Object chunkLayout() {
                    return Face.of(org.spongepowered.api.world.storage.ChunkLayout.class, new Object() {
                        public Vector3i forceToChunk(int x, int y, int z) {
                            return new Vector3i(x >> 4, 0, z >> 4);
                        }
                    });
                }
            });
        }

        public Object properties() {
            return Face.of(org.spongepowered.api.world.server.storage.ServerWorldProperties.class, new Object() {
                public Vector3i spawnPosition() {
                    BlockPos p = WorldFace.this.level.getRespawnData().pos();
                    return new Vector3i(p.getX(), p.getY(), p.getZ());
                }
            });
        }

        public Vector3i min() {
            return new Vector3i(-30000000, this.level.getMinY(), -30000000);
        }

        public Vector3i max() {
            return new Vector3i(30000000, this.level.getMaxY(), 30000000);
        }

        /**
         * Ignores cy and allowEmpty, so the answer depends only on whether the column's chunk is
         * in the level's loaded set.
         */
        public boolean isChunkLoaded(int cx, int cy, int cz, boolean allowEmpty) {
            return this.level.loaded.contains(ServerLevel.chunk(cx, cz));
        }

        /** The y of the column's highest solid block. */
        public int highestYAt(int x, int z) {
            int y = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            while (y >= this.level.getMinY() && !this.level.getBlockState(new BlockPos(x, y, z)).solid()) y--;
            return y;
        }

        public BlockState block(int x, int y, int z) {
            boolean solid = this.level.getBlockState(new BlockPos(x, y, z)).solid();
            return Face.of(BlockState.class, new Object() {
                public Optional<?> get(Key<?> key) {
                    return key.key().value().equals("is_solid") ? Optional.of(solid) : Optional.empty();
                }
            });
        }

        public Optional<?> entity(UUID id) {
            return Optional.ofNullable(this.level.getEntity(id));
        }

        public Object chunkManager() {
            ServerLevel level = this.level;
            return Face.of(org.spongepowered.api.world.server.ChunkManager.class, new Object() {
                // Unlike Sponge, where radius spreads the ticket over the surrounding chunks, this
                // stub ignores value and radius and loads only the one chunk given.
                public Optional<Ticket<?>> requestTicket(TicketType<?> type, Vector3i chunk, Object value, int radius) {
                    TicketFace t = new TicketFace(level, ServerLevel.chunk(chunk.x(), chunk.z()), new long[1], type);
                    level.loadChunk(chunk.x(), chunk.z());
                    level.tickets.put(t, t.chunk());
                    Ticket<?> ticket = Face.of(Ticket.class, t);
                    renewTicket(ticket);
                    return Optional.of(ticket);
                }

                public boolean renewTicket(Ticket<?> ticket) {
                    TicketFace t = (TicketFace) Face.impl(ticket);
                    // Renewing sets a new expiry time even for a ticket already released; the
                    // return value only reports whether it is still held.
                    t.expires()[0] = level.getGameTime() + t.type().lifetime().ticks();
                    return level.tickets.containsKey(t);
                }

                public boolean releaseTicket(Ticket<?> ticket) {
                    return level.tickets.remove(Face.impl(ticket)) != null;
                }
            });
        }
    }

    static Object archetype() {
        return new Object() {
            // Ignores the entity type asked for, so every archetype built here spawns a Human.
            public Object type(Object type) {
                return this;
            }

            public EntityArchetype build() {
                return Face.of(EntityArchetype.class, new Object() {
                    public Optional<?> apply(ServerLocation location) {
                        Mannequin human = newHuman();
                        human.setPos(location.x(), location.y(), location.z());
                        return SpongeGame.level(location.world()).addWithUUID(human) ? Optional.of(human) : Optional.empty();
                    }
                });
            }
        };
    }

    /** The face of a player or entity. */
    public static final class EntityFace {
        private final Entity e;

        EntityFace(Entity e) {
            this.e = e;
        }

        private ServerPlayer player() {
            return (ServerPlayer) this.e;
        }

        public UUID uniqueId() {
            return this.e.uuid;
        }

        public String name() {
            return player().getPlainTextName();
        }

        public ServerWorld world() {
            return SpongeWorld.world(this.e.level);
        }

        public ServerLocation location() {
            return SpongeGame.location(world(), position());
        }

        public Vector3d position() {
            return new Vector3d(this.e.x, this.e.y, this.e.z);
        }

        /**
         * Always reports success, even for a position a real world would refuse.
         */
        public boolean setPosition(Vector3d p) {
            this.e.setPos(p.x(), p.y(), p.z());
            return true;
        }

        public boolean setLocation(ServerLocation l) {
            return this.e.teleportTo(SpongeGame.level(l.world()), l.x(), l.y(), l.z(), java.util.Set.of(), this.e.yRot, this.e.xRot, true);
        }

        public boolean isRemoved() {
            return this.e.removed;
        }

        public boolean isLoaded() {
            return !this.e.removed && this.e.level.getEntity(this.e.uuid) == this.e;
        }

        public void remove() {
            this.e.discard();
        }

        /**
         * Always succeeds; the skin name comes from the server's profile map when the id is found
         * there, or else is the id's text.
         */
        public boolean useSkinFor(UUID id) {
            String name = this.e.level.getServer().profiles.entrySet().stream().filter(en -> en.getValue().equals(id))
                    .map(Map.Entry::getKey).findFirst().orElse(id.toString());
            ((Mannequin) this.e).profile = new ResolvableProfile(new GameProfile(id, name));
            return true;
        }

        public PlayerInventory inventory() {
            return SpongeData.Inv.player(player().getInventory());
        }

        public Inventory enderChestInventory() {
            return Face.of(Inventory.class, new SpongeData.Inv(player().enderChest, 0, 27));
        }

        private int hand(HandType hand) {
            return SpongeGame.keyOf(hand).value().equals("main_hand") ? player().getInventory().selected : 40;
        }

        public Object itemInHand(HandType hand) {
            return SpongeData.stack(player().getInventory().getItem(hand(hand)));
        }

        public void setItemInHand(HandType hand, Object stack) {
            player().getInventory().setItem(hand(hand), SpongeData.mc(stack).copy());
        }

        public boolean respawn() {
            return this.e.level.getServer().getPlayerList().respawn(player());
        }

        /**
         * Prints the message to standard output instead of delivering it to a client, and ignores
         * the sender identity and message type.
         */
        public void sendMessage(Identity id, Component message, MessageType type) {
            System.out.println("[chat " + name() + "] " + SpongeData.text(message));
        }

        public Optional<?> get(Key<?> key) {
            return Optional.ofNullable(read(key.key().value()));
        }

        public Optional<?> getValue(Key<?> key) {
            return get(key).map(v -> SpongeData.value(key, v));
        }

        private Object read(String key) {
            LivingEntity l = this.e instanceof LivingEntity x ? x : null;
            ServerPlayer p = this.e instanceof ServerPlayer x ? x : null;
            return switch (key) {
                case "game_mode" -> SpongeData.registry(RegistryTypes.GAME_MODE, "sponge:" + p.gameMode().name().toLowerCase());
                case "can_fly" -> p.abilities.mayfly;
                case "is_flying" -> p.abilities.flying;
                case "is_sneaking" -> p.shiftKeyDown;
                case "experience_level" -> p.experienceLevel;
                case "invulnerable" -> this.e.invulnerable;
                case "is_invisible" -> this.e.invisible;
                case "fire_ticks" -> Ticks.of(this.e.fireTicks);
                case "health" -> (double) l.health;
                case "max_health" -> (double) l.getMaxHealth();
                case "vanish" -> Boolean.TRUE.equals(this.e.data.get("vanished"))
                        ? VanishState.vanished().ignoreCollisions(Boolean.TRUE.equals(this.e.data.get("vanish_collisions")))
                        : VanishState.unvanished();
                case "respawn_locations" -> p.respawnConfig == null ? Map.of() : respawnLocations(p.respawnConfig);
                // A key not handled above is read back from the entity's plain data map, so any
                // key counts as supported in this stub.
                default -> this.e.data.get(key);
            };
        }

        private static Map<?, ?> respawnLocations(LevelData.RespawnData r) {
            org.spongepowered.api.ResourceKey world = SpongeGame.key(r.dimension().toString());
            // Every location is built with forceSpawn set to true, whatever was stored.
            return Map.of(world, RespawnLocation.builder().world(world)
                    .position(new Vector3d(r.pos().getX(), r.pos().getY(), r.pos().getZ())).forceSpawn(true).build());
        }

        public DataTransactionResult offer(Key<?> key, Object v) {
            LivingEntity l = this.e instanceof LivingEntity x ? x : null;
            ServerPlayer p = this.e instanceof ServerPlayer x ? x : null;
            switch (key.key().value()) {
                case "game_mode" -> p.setGameMode(GameType.valueOf(SpongeGame.keyOf(v).value().toUpperCase()));
                case "can_fly" -> p.abilities.mayfly = (Boolean) v;
                case "is_flying" -> p.abilities.flying = (Boolean) v;
                case "experience_level" -> p.experienceLevel = (Integer) v;
                case "invulnerable" -> this.e.invulnerable = (Boolean) v;
                case "is_invisible" -> this.e.invisible = (Boolean) v;
                case "fire_ticks" -> this.e.fireTicks = (int) ((Ticks) v).ticks();
                case "health" -> l.setHealth(((Number) v).floatValue());
                case "vanish" -> {
                    this.e.data.put("vanished", ((VanishState) v).invisible());
                    this.e.data.put("vanish_collisions", ((VanishState) v).ignoresCollisions());
                }
                // Only the first location in the map is kept, with both angles stored as zero.
                case "respawn_locations" -> p.respawnConfig = ((Map<?, ?>) v).values().stream().map(r -> (RespawnLocation) r)
                        .map(r -> new LevelData.RespawnData(ResourceKey.create(net.minecraft.resources.Identifier.parse(r.worldKey().formatted())),
                                new BlockPos(r.position().floorX(), r.position().floorY(), r.position().floorZ()), 0, 0))
                        .findFirst().orElse(null);
                // Unknown keys are simply stored in the data map.
                default -> this.e.data.put(key.key().value(), v);
            }
            // Always reports success with no data, even for keys Sponge would reject as
            // unsupported.
            return DataTransactionResult.successNoData();
        }
    }
}
