/*
 * Stand-in Sponge implementation behind the real SpongeAPI 14, over the stand-in world: sets
 * Sponge's game, loads the plugin found through META-INF/sponge_plugins.json (plugin-meta) with
 * Guice, fires lifecycle and game events made with the API's SpongeEventFactory, runs the
 * scheduler on the server tick and the plugin's commands through the world's dispatcher.
 */
package standin.sponge;

import com.google.inject.Guice;
import com.mojang.brigadier.arguments.ArgumentType;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import io.leangen.geantyref.TypeToken;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Game;
import org.spongepowered.api.Server;
import org.spongepowered.api.block.BlockSnapshot;
import org.spongepowered.api.entity.Item;
import org.spongepowered.api.entity.living.Living;
import org.spongepowered.api.entity.living.player.User;
import org.spongepowered.api.event.entity.DestructEntityEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.network.ServerSideConnection;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.api.util.Direction;
import org.spongepowered.api.util.Tristate;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.parameter.CommandContext;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.SpongeEventFactory;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;
import standin.host.Hooks;

public class SpongeLayer implements Hooks {
    final Game game;
    MinecraftServer server;
    PluginContainer plugin;
    private final List<Map.Entry<Object, Method>> listeners = new ArrayList<>();
    private final List<Scheduled> tasks = new ArrayList<>();
    final List<Runnable> lookups = new ArrayList<>();

    public SpongeLayer() throws Exception {
        this.game = Face.of(Game.class, new SpongeGame(this));
        Field f = Sponge.class.getDeclaredField("game");
        f.setAccessible(true);
        f.set(null, this.game);
        PluginMetadata meta;
        try (InputStreamReader in = new InputStreamReader(getClass().getClassLoader()
                .getResourceAsStream("META-INF/sponge_plugins.json"), StandardCharsets.UTF_8)) {
            meta = MetadataParser.read(in).metadata().iterator().next();
        }
        Logger logger = LogManager.getLogger(meta.id());
        Object[] instance = {null};
        this.plugin = Face.of(PluginContainer.class, new Object() {
            public PluginMetadata metadata() {
                return meta;
            }

            public Logger logger() {
                return logger;
            }

            public Object instance() {
                return instance[0];
            }
        });
        Class<?> entry = Class.forName(meta.entrypoint(), true, getClass().getClassLoader());
        instance[0] = Guice.createInjector(b -> {
            b.bind(PluginContainer.class).toInstance(this.plugin);
            b.bind(Logger.class).toInstance(logger);
        }).getInstance(entry);
        register(instance[0]);
        post(SpongeEventFactory.createConstructPluginEvent(cause(this.game), this.game, this.plugin));
    }

    static Cause cause(Object root) {
        return Cause.of(EventContext.empty(), root);
    }

    void register(Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(Listener.class)) this.listeners.add(Map.entry(listener, m));
        }
    }

    /** Calls every listener whose parameter type takes the event; true if the event ends cancelled. */
    <E extends Event> boolean post(E event) {
        // Listeners run in the order they were registered, and @Listener's order is not consulted.
        // Sponge's event manager sorts listeners by that order.
        for (Map.Entry<Object, Method> l : new ArrayList<>(this.listeners)) {
            Method m = l.getValue();
            if (!m.getParameterTypes()[0].isInstance(event) || event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                m.invoke(l.getKey(), event);
            } catch (ReflectiveOperationException e) {
                LogManager.getLogger("EventManager").error("Listener {} failed", m, e.getCause());
            }
        }
        return event instanceof Cancellable c && c.isCancelled();
    }

    /** A task being built and, once built, the task: delay and interval in ticks and what it runs. */
    static final class TaskSpec {
        long delay;
        long interval;
        Consumer<ScheduledTask> run;

        /**
         * The plugin is ignored in this stub. Sponge's Task builder requires a plugin before
         * build.
         */
        public Object plugin(PluginContainer p) {
            return this;
        }

        public Object delay(Ticks t) {
            this.delay = t.ticks();
            return this;
        }

        public Object interval(Ticks t) {
            this.interval = t.ticks();
            return this;
        }

        @SuppressWarnings("unchecked")
        public Object execute(Object r) {
            this.run = r instanceof Runnable run ? t -> run.run() : (Consumer<ScheduledTask>) r;
            return this;
        }

        public Task build() {
            return Face.of(Task.class, this);
        }
    }

    /** A submitted task: the tick it runs next, none once done or cancelled. */
    static final class Scheduled {
        final TaskSpec spec;
        long due;
        ScheduledTask handle;

        Scheduled(TaskSpec spec, long due) {
            this.spec = spec;
            this.due = due;
        }

        public boolean cancel() {
            this.due = Long.MAX_VALUE;
            return true;
        }
    }

    /** Schedules a task on the server tick, at the earliest on the next one. */
    ScheduledTask submit(Task task) {
        TaskSpec spec = (TaskSpec) Face.impl(task);
        Scheduled t = new Scheduled(spec, this.server.gameTime + Math.max(1, spec.delay));
        t.handle = Face.of(ScheduledTask.class, t);
        synchronized (this.tasks) {
            this.tasks.add(t);
        }
        return t.handle;
    }

    @Override
    public void tick(MinecraftServer s) {
        List<Runnable> answers;
        synchronized (this.lookups) {
            answers = new ArrayList<>(this.lookups);
            this.lookups.clear();
        }
        answers.forEach(Runnable::run);
        List<Scheduled> due;
        synchronized (this.tasks) {
            due = this.tasks.stream().filter(t -> t.due <= s.gameTime).toList();
        }
        for (Scheduled t : due) {
            if (t.due == Long.MAX_VALUE) continue;
            try {
                t.spec.run.accept(t.handle);
            } catch (RuntimeException e) {
                LogManager.getLogger("Scheduler").error("Task failed", e);
            }
            if (t.due != Long.MAX_VALUE) t.due = t.spec.interval > 0 ? s.gameTime + t.spec.interval : Long.MAX_VALUE;
        }
        synchronized (this.tasks) {
            this.tasks.removeIf(t -> t.due == Long.MAX_VALUE);
        }
        s.levels().forEach(l -> l.tickets.keySet().removeIf(t -> ((SpongeWorld.TicketFace) t).expires()[0] <= s.gameTime));
    }

    @Override
    public boolean death(LivingEntity e) {
        if (!(e instanceof Living living)) return false;
        DestructEntityEvent.Death event = SpongeEventFactory.createDestructEntityEventDeath(cause(e), console(), Optional.empty(),
                Component.empty(), Component.empty(), living, false, false);
        if (post(event)) return true;
        if (e instanceof ServerPlayer p) p.keepInventory = event.keepInventory();
        return false;
    }

    @Override
    public InteractionResult interact(ServerPlayer p, Entity target, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND && post(SpongeEventFactory.createInteractEntityEventSecondaryOn(cause(p),
                (org.spongepowered.api.entity.Entity) target)) ? InteractionResult.FAIL : null;
    }

    @Override
    public boolean attack(ServerPlayer p, Entity target) {
        return post(SpongeEventFactory.createInteractEntityEventPrimary(cause(p), (org.spongepowered.api.entity.Entity) target));
    }

    @Override
    public InteractionResult clickBlock(ServerPlayer p, BlockPos pos, boolean left) {
        // The snapshot carries no block data and the face is always UP. Sponge fills both from the
        // clicked block.
        BlockSnapshot block = Face.of(BlockSnapshot.class, new Object());
        return post(left ? SpongeEventFactory.createInteractBlockEventPrimaryStart(cause(p), block, Direction.UP)
                : SpongeEventFactory.createInteractBlockEventSecondaryPre(cause(p), Tristate.UNDEFINED, Tristate.UNDEFINED,
                        Tristate.UNDEFINED, Tristate.UNDEFINED, block, new Vector3d(pos.getX(), pos.getY(), pos.getZ()), Direction.UP))
                ? InteractionResult.FAIL : null;
    }

    @Override
    public boolean changeBlock(ServerPlayer p, BlockPos pos) {
        // The event lists no block transactions here. Sponge lists each changed block.
        return post(SpongeEventFactory.createChangeBlockEventAll(cause(p), List.of(), SpongeWorld.world(p.level())));
    }

    @Override
    public boolean pickup(ServerPlayer p, ItemEntity item) {
        ItemStackSnapshot stack = SpongeData.stack(item.stack).asImmutable();
        return post(SpongeEventFactory.createChangeInventoryEventPickupPre(cause(p), Optional.empty(), List.of(stack),
                SpongeData.Inv.player(p.getInventory()), Face.of(Item.class, new Object()), stack));
    }

    private static GameProfile profile(ServerPlayer p) {
        return Face.of(GameProfile.class, new Object() {
            public UUID uniqueId() {
                return p.getUUID();
            }

            public Optional<String> name() {
                return Optional.of(p.getPlainTextName());
            }
        });
    }

    @Override
    public void login(ServerPlayer p) {
        ServerLocation at = SpongeGame.location(SpongeWorld.world(p.level()), new Vector3d(p.x, p.y, p.z));
        ServerSideConnectionEvent.Login event = SpongeEventFactory.createServerSideConnectionEventLogin(cause(p), Component.empty(),
                Component.empty(), at, at, Vector3d.ZERO, Vector3d.ZERO, Face.of(ServerSideConnection.class, new Object()), profile(p),
                Face.of(User.class, new Object()));
        post(event);
        ServerLocation to = event.toLocation();
        p.level = SpongeGame.level(to.world());
        p.setPos(to.x(), to.y(), to.z());
    }

    @Override
    public void loggedIn(ServerPlayer p) {
        post(SpongeEventFactory.createServerSideConnectionEventJoin(cause(p), console(), Optional.empty(), Component.empty(),
                Component.empty(), Face.of(ServerSideConnection.class, new Object()), (org.spongepowered.api.entity.living.player.server.ServerPlayer) p,
                profile(p), false));
    }

    @Override
    public void respawn(ServerPlayer p) {
        ServerWorld w = SpongeWorld.world(p.level());
        post(SpongeEventFactory.createRespawnPlayerEventPost(cause(p), w, w, w, (org.spongepowered.api.entity.living.player.server.ServerPlayer) p));
    }

    @Override
    public void registerCommands(MinecraftServer s) {
        this.server = s;
        s.playerFactory = SpongeWorld::newPlayer;
        net.minecraft.world.entity.EntityType.FACTORIES.put("sponge:human", SpongeWorld::newHuman);
        Map<String, SpongeGame.CommandSpec> commands = new HashMap<>();
        post(Face.of(RegisterCommandEvent.class, new Object() {
            public Object register(PluginContainer p, Command.Parameterized command, String alias, String[] aliases) {
                SpongeGame.CommandSpec spec = (SpongeGame.CommandSpec) Face.impl(command);
                commands.put(alias, spec);
                for (String a : aliases) commands.put(a, spec);
                return null;
            }

            public Cause cause() {
                return SpongeLayer.cause(SpongeLayer.this.game);
            }
        }));
        commands.forEach((alias, spec) -> {
            // A source passes if it has permission level 4 or if the command sets no permission.
            // The permission string itself is never checked, whereas Sponge tests it against the
            // source.
            s.commands.register(Commands.literal(alias).requires(src -> src.hasPermission(4) || spec.permission == null)
                    .then(Commands.argument("args", (ArgumentType<String>) w -> w).executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        Audience audience = src.getPlayer() != null ? (Audience) src.getPlayer() : console();
                        String arg = ctx.getArgument("args", String.class);
                        try {
                            spec.executor.execute(Face.of(CommandContext.class, new Object() {
                                // Every parameter gives back the whole raw argument text,
                                // unparsed. Sponge's CommandContext returns the value that its
                                // parameter parsed.
                                public Object requireOne(Object param) {
                                    return arg;
                                }

                                public CommandCause cause() {
                                    return Face.of(CommandCause.class, new Object() {
                                        public Audience audience() {
                                            return audience;
                                        }
                                    });
                                }

                                public void sendMessage(Identity id, Component message) {
                                    audience.sendMessage(message);
                                }
                            }));
                        } catch (org.spongepowered.api.command.exception.CommandException e) {
                            throw new com.mojang.brigadier.exceptions.CommandSyntaxException(e.getMessage());
                        }
                        return 1;
                    })));
        });
    }

    static Audience console() {
        return Face.of(Audience.class, new Object() {
            public void sendMessage(Identity id, Component message, net.kyori.adventure.audience.MessageType type) {
                System.out.println("[console] " + SpongeData.text(message));
            }
        });
    }

    @Override
    public void started(MinecraftServer s) {
        post(SpongeEventFactory.createStartingEngineEvent(cause(this.game), this.game.server(), this.game, TypeToken.get(Server.class)));
    }

    @Override
    public void stopping(MinecraftServer s) {
        post(SpongeEventFactory.createStoppingEngineEvent(cause(this.game), this.game.server(), this.game, TypeToken.get(Server.class)));
    }
}
