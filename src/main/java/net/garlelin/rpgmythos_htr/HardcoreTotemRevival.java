/*
 * Acts as the plugin entry point. On construction it builds the corpse ticket type and the
 * persistence object, and registers the listeners that share that ticket type. On server start it
 * begins the tether task and schedules persistence loading 40 ticks later. On stop it saves
 * persistence. It also registers a greeting command and a reincarnate command that revives a named
 * player through RevivalService. Construction must run before the start and stop handlers, since
 * they use the persistence object created there.
 */
package net.garlelin.rpgmythos_htr;

import com.google.inject.Inject;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

@Plugin("rpgmythos_htr")
public class HardcoreTotemRevival {
        private final PluginContainer container;

        /**
         * Assigned in onConstructPlugin and then read by onServerStarting and onServerStopping.
         */
        private GhostPersistence persistence;
        private final Logger logger;
        
        /**
         * A single instance shared by persistence, the death listener and the corpse death
         * listener, so all of them request and match tickets of the same type.
         */
        private TicketType<UUID> corpseTicketType;

        @Inject
        HardcoreTotemRevival(final PluginContainer container, final Logger logger) {
                this.container = container;
                this.logger = logger;
        }

        @Listener
        public void onConstructPlugin(final ConstructPluginEvent event) {
                this.logger.info("[Plugin] Constructing rpgmythos_htr");
                
                // A lifetime of 1200 ticks is 60 seconds at 20 ticks per second. The tether task
                // renews live tickets well inside this window.
                this.corpseTicketType = TicketType.<UUID>builder()
                        .name("rpgmythos_htr:corpse")
                        .lifetime(Ticks.of(1200))
                        .build();
                
                // Built before the listeners, so the same ticket type reaches both persistence and
                // the listeners.
                this.persistence = new GhostPersistence(this.container, this.logger, this.corpseTicketType);

                // Each listener is a fresh instance registered under this plugin container.
                Sponge.eventManager().registerListeners(this.container, new GhostGuardListener(this.logger));
                Sponge.eventManager().registerListeners(this.container, new RevivalListener(this.logger));
                // Receives the container for scheduling and the ticket type for chunk tickets on
                // new corpses.
                Sponge.eventManager().registerListeners(this.container, new HardcoreDeathListener(this.container, this.logger, this.corpseTicketType));
                Sponge.eventManager().registerListeners(this.container, new GhostConversionListener(this.container, this.logger));
                Sponge.eventManager().registerListeners(this.container, new CorpseDeathListener(this.logger, this.corpseTicketType));
        }

        @Listener
        public void onServerStarting(StartingEngineEvent<Server> event) {
                // The tether task starts at once, while persistence.load runs on the scheduler 40
                // ticks (2 seconds at 20 ticks per second) later.
                GhostTetherTask.start(this.container, this.logger);
                Sponge.server().scheduler().submit(Task.builder()
                    .plugin(this.container)
                    .delay(Ticks.of(40))
                    .execute(this.persistence::load)
                    .build());
        }

        @Listener
        public void onServerStopping(StoppingEngineEvent<Server> event) {
                // Saves persisted ghost state during engine shutdown.
                this.persistence.save();
        }

        @Listener
        public void onRegisterCommands(RegisterCommandEvent<Command.Parameterized> event) {
                // A single string argument under the key "name".
                final Parameter.Value<String> nameParam = Parameter.string().key("name").build();
                event.register(
                    this.container,
                    Command.builder()
                            .addParameter(nameParam)
                            .permission("rpgmythos_htr.command.greet")
                            .executor(ctx -> {
                                // The executor replies to the command sender with the greeting and
                                // reports success.
                                final String name = ctx.requireOne(nameParam);
                                // Children keep their own style (the name's bold) and take the
                                // parent's aqua.
                                ctx.sendMessage(Identity.nil(), Component.textOfChildren(
                                        Component.text("Hello "),
                                        Component.text(name, Style.style(TextDecoration.BOLD)),
                                        Component.text("!")
                                ).color(NamedTextColor.AQUA));
                                return CommandResult.success();
                            })
                            .build(),
                    "greet", "wave"
                );

                // Takes a player name as text; it is resolved to a user asynchronously below.
                final Parameter.Value<String> playerParam = Parameter.string().key("player").build();
                event.register(
                    this.container,
                    Command.builder()
                            .addParameter(playerParam)
                            .permission("rpgmythos_htr.command.reincarnate")
                            .executor(ctx -> {
                                final String targetName = ctx.requireOne(playerParam);
                                // Captured before the asynchronous lookup, so replies go to
                                // whoever ran the command.
                                final Audience audience = ctx.cause().audience();
                                // The load future's callback is wrapped in a scheduler task with
                                // no delay, which moves the revive and the replies onto the server
                                // thread.
                                Sponge.server().userManager().load(targetName).thenAccept(optUser ->
                                    Sponge.server().scheduler().submit(Task.builder()
                                        .plugin(this.container)
                                        .execute(() -> optUser.ifPresentOrElse(user -> {
                                            // The user's UUID is passed as both arguments. A false
                                            // result is reported as the player not being a tracked
                                            // ghost.
                                            boolean revived = RevivalService.revive(user.uniqueId(), user.uniqueId(), this.logger);
                                            if (revived) {
                                                audience.sendMessage(Component.text("Revived " + user.name() + ".", NamedTextColor.GREEN));
                                            } else {
                                                audience.sendMessage(Component.text(user.name() + " is not a tracked ghost.", NamedTextColor.YELLOW));
                                            }
                                        }, () -> audience.sendMessage(Component.text("No such player: " + targetName, NamedTextColor.RED))))
                                        .build()));
                                // Success is returned at once, before the lookup finishes; the
                                // outcome reaches the sender later through the captured audience.
                                return CommandResult.success();
                            })
                            .build(),
                    "reincarnate"
                );
        }
}
