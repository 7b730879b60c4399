/*
 * The stand-in Sponge Game and Server and what they hand out: factories, builders, registries, the
 * event manager, scheduler, user and world managers and the data manager.
 */
package standin.sponge;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Server;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandExecutor;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.command.parameter.managed.standard.ResourceKeyedValueParameter;
import org.spongepowered.api.data.Key;
import org.spongepowered.api.data.persistence.DataFormat;
import org.spongepowered.api.data.type.HandType;
import org.spongepowered.api.effect.VanishState;
import org.spongepowered.api.entity.EntityType;
import org.spongepowered.api.entity.living.player.User;
import org.spongepowered.api.entity.living.player.gamemode.GameMode;
import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.registry.DefaultedRegistryReference;
import org.spongepowered.api.registry.DefaultedRegistryType;
import org.spongepowered.api.registry.Registry;
import org.spongepowered.api.registry.RegistryHolder;
import org.spongepowered.api.registry.RegistryKey;
import org.spongepowered.api.registry.RegistryType;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.user.UserManager;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.WorldManager;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;
import org.spongepowered.plugin.PluginContainer;

final class SpongeGame {
    private final SpongeLayer layer;
    private final Map<String, Object> registryValues = new HashMap<>();
    private final Server server;

    SpongeGame(SpongeLayer layer) {
        this.layer = layer;
        this.server = Face.of(Server.class, this);
    }

    public Server server() {
        return this.server;
    }

    public Object factoryProvider() {
        return Face.of(org.spongepowered.api.registry.FactoryProvider.class, new Object() {
            public Object provide(Class<?> c) {
                return Face.of(c, factory(c.getEnclosingClass().getSimpleName()));
            }
        });
    }

    public Object builderProvider() {
        return Face.of(org.spongepowered.api.registry.BuilderProvider.class, new Object() {
            public Object provide(Class<?> c) {
                return Face.of(c, builder(c.getEnclosingClass().getSimpleName()));
            }
        });
    }

    public Object dataManager() {
        return SpongeData.dataManager();
    }

    public EventManager eventManager() {
        return Face.of(EventManager.class, new Object() {
            public Object registerListeners(PluginContainer p, Object listener) {
                SpongeGame.this.layer.register(listener);
                return this;
            }
        });
    }

    public <T> Registry<T> registry(RegistryType<T> type) {
        return Face.of(Registry.class, new Object() {
            // Any key yields a value in this stub: registryValue builds it on first use and it is
            // then cached per registry and key. Sponge's Registry.value instead throws when the
            // key is not registered.
            public Object value(Object key) {
                ResourceKey k = key instanceof RegistryKey<?> rk ? rk.location() : (ResourceKey) key;
                return SpongeGame.this.registryValues.computeIfAbsent(type.location().value() + "/" + k.formatted(),
                        x -> registryValue(type.location().value(), k));
            }
        });
    }

    /** A registry value; items stand for the world's items, game modes for its game types. */
    private static Object registryValue(String type, ResourceKey key) {
        return switch (type) {
            case "item" -> Face.of(ItemType.class, new SpongeData.ItemTypeFace(net.minecraft.world.item.Item.byId(key.formatted())));
            case "game_mode" -> Face.of(GameMode.class, new Named(key));
            case "hand_type" -> Face.of(HandType.class, new Named(key));
            case "entity_type" -> Face.of(EntityType.class, new Named(key));
            case "data_format" -> Face.of(DataFormat.class, new SpongeData.NbtFormat());
            case "value_parameter" -> Face.of(ResourceKeyedValueParameter.class, new Named(key));
            default -> throw new UnsupportedOperationException("registry " + type);
        };
    }

    record Named(ResourceKey key) {
        @Override
        public String toString() {
            return this.key.formatted();
        }
    }

    static ResourceKey keyOf(Object registryValue) {
        return ((Named) Face.impl(registryValue)).key();
    }

    /** Value equality by namespace and value, so keys from any server compare equal. */
    record RK(String namespace, String value) {
        public String formatted() {
            return this.namespace + ":" + this.value;
        }

        public String asString() {
            return formatted();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof net.kyori.adventure.key.Key k && k.asString().equals(formatted()) || o instanceof RK r && r.formatted().equals(formatted());
        }

        @Override
        public int hashCode() {
            return formatted().hashCode();
        }

        @Override
        public String toString() {
            return formatted();
        }
    }

    static ResourceKey key(String formatted) {
        int i = formatted.indexOf(':');
        return Face.of(ResourceKey.class, i < 0 ? new RK("minecraft", formatted) : new RK(formatted.substring(0, i), formatted.substring(i + 1)));
    }

    record Tk(long ticks) {
    }

    record Vanish(boolean invisible, boolean ignoresCollisions) {
        public VanishState ignoreCollisions(boolean ignore) {
            return Face.of(VanishState.class, new Vanish(this.invisible, ignore));
        }
    }

    record Location(ServerWorld world, Vector3d position) {
        public double x() {
            return this.position.x();
        }

        public double y() {
            return this.position.y();
        }

        public double z() {
            return this.position.z();
        }
    }

    static ServerLocation location(ServerWorld world, Object position) {
        return Face.of(ServerLocation.class, new Location(world, position instanceof Vector3i v ? v.toDouble() : (Vector3d) position));
    }

    private Object factory(String of) {
        return switch (of) {
            case "ResourceKey" -> new Object() {
                public ResourceKey of(String namespace, String value) {
                    return key(namespace + ":" + value);
                }

                public ResourceKey resolve(String formatted) {
                    return key(formatted);
                }
            };
            case "RegistryType" -> new Object() {
                public RegistryType<?> create(ResourceKey root, ResourceKey location) {
                    return registryType(location);
                }
            };
            case "RegistryKey" -> new Object() {
                public RegistryKey<?> of(RegistryType<?> type, ResourceKey location) {
                    return Face.of(RegistryKey.class, new Object() {
                        public RegistryType<?> registry() {
                            return type;
                        }

                        public ResourceKey location() {
                            return location;
                        }

                        public DefaultedRegistryReference<?> asDefaultedReference(Supplier<RegistryHolder> holder) {
                            RegistryKey<?> self = of(type, location);
                            return Face.of(DefaultedRegistryReference.class, new Object() {
                                public Object get() {
                                    return holder.get().registry(type).value(location);
                                }

                                public RegistryKey<?> asKey() {
                                    return self;
                                }

                                public ResourceKey location() {
                                    return location;
                                }
                            });
                        }
                    });
                }
            };
            case "Ticks" -> new Object() {
                public Ticks of(long ticks) {
                    return Face.of(Ticks.class, new Tk(ticks));
                }

                public Ticks zero() {
                    return of(0);
                }
            };
            case "VanishState" -> new Object() {
                public VanishState vanished() {
                    return Face.of(VanishState.class, new Vanish(true, false));
                }

                public VanishState unvanished() {
                    return Face.of(VanishState.class, new Vanish(false, false));
                }
            };
            case "ServerLocation" -> new Object() {
                public ServerLocation create(ServerWorld world, Object position) {
                    return location(world, position);
                }
            };
            case "CommandResult" -> new Object() {
                public CommandResult success() {
                    return Face.of(CommandResult.class, new Object() {
                        public boolean isSuccess() {
                            return true;
                        }
                    });
                }
            };
            case "Parameter" -> new Object() {
                // In this stub the parameter type, key and parsers are all ignored, and the built
                // Value holds none of them. Sponge's builder keeps them and uses them to parse the
                // argument.
                public Object createParameterBuilder(Object type) {
                    return Face.of(Parameter.Value.Builder.class, new Object() {
                        public Object key(Object name) {
                            return this;
                        }

                        public Object addParser(Object parser) {
                            return this;
                        }

                        public Parameter.Value<?> build() {
                            return Face.of(Parameter.Value.class, new Object());
                        }
                    });
                }
            };
            default -> SpongeData.factory(of);
        };
    }

    private static DefaultedRegistryType<?> registryType(ResourceKey location) {
        return Face.of(DefaultedRegistryType.class, new Object() {
            public ResourceKey location() {
                return location;
            }

            public Object asDefaultedType(Supplier<RegistryHolder> holder) {
                return this;
            }

            public Object asScopedType() {
                return this;
            }
        });
    }

    /** A command being built and, once built, the command. */
    static final class CommandSpec {
        String permission;
        CommandExecutor executor;

        /**
         * In this stub parameters are dropped, so a built command declares no arguments. Sponge's
         * builder adds each one to the command.
         */
        public Object addParameter(Parameter p) {
            return this;
        }

        public Object permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Object executor(CommandExecutor executor) {
            this.executor = executor;
            return this;
        }

        public Command.Parameterized build() {
            return Face.of(Command.Parameterized.class, this);
        }
    }

    private Object builder(String of) {
        return switch (of) {
            case "Key" -> new Object() {
                ResourceKey key;

                public Object key(ResourceKey key) {
                    this.key = key;
                    return this;
                }

                // In this stub element types are ignored, so the built Key carries only its
                // ResourceKey. Sponge's Key also holds its value type.
                public Object elementType(Object type) {
                    return this;
                }

                public Object listElementType(Object type) {
                    return this;
                }

                public Object setElementType(Object type) {
                    return this;
                }

                public Object mapElementType(Object keyType, Object valueType) {
                    return this;
                }

                public Object weightedCollectionElementType(Object type) {
                    return this;
                }

                public Key<?> build() {
                    ResourceKey k = this.key;
                    return Face.of(Key.class, new Object() {
                        public ResourceKey key() {
                            return k;
                        }
                    });
                }
            };
            case "Task" -> new SpongeLayer.TaskSpec();
            case "Command" -> new CommandSpec();
            case "TicketType" -> new Object() {
                String name;
                Ticks lifetime;

                public Object name(String name) {
                    this.name = name;
                    return this;
                }

                public Object lifetime(Ticks lifetime) {
                    this.lifetime = lifetime;
                    return this;
                }

                public TicketType<?> build() {
                    String n = this.name;
                    Ticks l = this.lifetime;
                    return Face.of(TicketType.class, new Object() {
                        public String name() {
                            return n;
                        }

                        public Ticks lifetime() {
                            return l;
                        }
                    });
                }
            };
            default -> SpongeData.builder(of);
        };
    }

    public Scheduler scheduler() {
        return Face.of(Scheduler.class, new Object() {
            public Object submit(org.spongepowered.api.scheduler.Task task) {
                return SpongeGame.this.layer.submit(task);
            }
        });
    }

    public boolean isHardcoreModeEnabled() {
        return this.layer.server.hardcore;
    }

    public Collection<ServerPlayer> onlinePlayers() {
        return List.copyOf(this.layer.server.getPlayerList().getPlayers());
    }

    public Optional<?> player(UUID id) {
        return Optional.ofNullable(this.layer.server.getPlayerList().getPlayer(id));
    }

    public UserManager userManager() {
        return Face.of(UserManager.class, new Object() {
            /** Looks the user up off the server thread; the answer is handed over at the next tick. */
            public CompletableFuture<Optional<User>> load(String name) {
                CompletableFuture<Optional<User>> lookup = CompletableFuture.supplyAsync(() -> Optional
                        .ofNullable(SpongeGame.this.layer.server.profiles.get(name))
                        .map(id -> Face.of(User.class, new Object() {
                            public UUID uniqueId() {
                                return id;
                            }

                            public String name() {
                                return name;
                            }
                        })));
                CompletableFuture<Optional<User>> answer = new CompletableFuture<>();
                synchronized (SpongeGame.this.layer.lookups) {
                    SpongeGame.this.layer.lookups.add(() -> answer.complete(lookup.join()));
                }
                return answer;
            }
        });
    }

    public WorldManager worldManager() {
        return Face.of(WorldManager.class, new Object() {
            public Optional<ServerWorld> world(ResourceKey key) {
                return SpongeGame.this.layer.server.levels().stream().map(SpongeWorld::world)
                        .filter(w -> w.key().equals(key)).findFirst();
            }

            public Collection<ServerWorld> worlds() {
                return SpongeGame.this.layer.server.levels().stream().map(SpongeWorld::world).toList();
            }
        });
    }

    static ServerLevel level(ServerWorld world) {
        return ((SpongeWorld.WorldFace) Face.impl(world)).level;
    }
}
