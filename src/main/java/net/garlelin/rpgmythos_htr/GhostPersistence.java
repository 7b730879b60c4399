/*
 * Saves ghost state to an NBT file and rebuilds it at load. save() writes one record per bound
 * corpse and one per pending revival in GhostRegistry. load() reads them back and recreates each
 * corpse inventory. It then requests a chunk ticket at the saved position and binds a corpse found
 * by UUID at once. If no corpse is found, it registers a pending binding and, 40 ticks later,
 * binds the loaded corpse or spawns a replacement through CorpseFactory. Failures in either method
 * surface only in the log.
 */
package net.garlelin.rpgmythos_htr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.persistence.DataContainer;
import org.spongepowered.api.data.persistence.DataFormats;
import org.spongepowered.api.data.persistence.DataQuery;
import org.spongepowered.api.data.persistence.DataView;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Ticks;
import org.spongepowered.api.world.server.ServerLocation;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.Ticket;
import org.spongepowered.api.world.server.TicketType;
import org.spongepowered.math.vector.Vector3d;
import org.spongepowered.math.vector.Vector3i;
import org.spongepowered.plugin.PluginContainer;

public final class GhostPersistence {

    /**
     * A relative path, so it resolves against the server's working directory.
     */
    private final Path saveFile;
    private final Logger logger;
    private final PluginContainer container;
    private final TicketType<UUID> ticketType;

    public GhostPersistence(final PluginContainer container, final Logger logger, final TicketType<UUID> ticketType) {
        this.container = container;
        this.logger = logger;
        this.ticketType = ticketType;
        // Saved under config/<pluginid>/
        this.saveFile = Path.of("config", container.metadata().id(), "ghosts.dat");
    }

    /**
     * The file is rewritten whole on each call, so anything absent from GhostRegistry at that
     * moment is gone from disk afterwards.
     */
    public void save() {
        final DataContainer root = DataContainer.createNew();
        final List<DataView> ghostViews = new ArrayList<>();
        for (final Map.Entry<UUID, GhostRegistry.CorpseData> entry : GhostRegistry.allEntries()) {
            final UUID owner = entry.getKey();
            final GhostRegistry.CorpseData data = entry.getValue();
            final DataContainer ghostView = DataContainer.createNew();

            ghostView.set(DataQuery.of("Owner"), owner.toString());
            ghostView.set(DataQuery.of("Corpse"), data.corpse().uniqueId().toString());
            ghostView.set(DataQuery.of("World"), data.world().key().formatted());
            // Position comes from the live entity, so a corpse moved by CorpseDeathListener is
            // saved at its new spot.
            ghostView.set(DataQuery.of("X"), data.corpse().position().x());
            ghostView.set(DataQuery.of("Y"), data.corpse().position().y());
            ghostView.set(DataQuery.of("Z"), data.corpse().position().z());
            ghostView.set(DataQuery.of("InvCapacity"), data.inventory().capacity());

            final List<DataView> items = new ArrayList<>();
            // Only non-empty stacks are written and slot indices are not, so load puts items back
            // by offering them in order rather than into their original slots.
            for (final Slot s : data.inventory().slots()) {
                final ItemStack stack = s.peek();
                if (!stack.isEmpty()) {
                    items.add(stack.toContainer());
                }
            }
            ghostView.set(DataQuery.of("Items"), items);

            ghostViews.add(ghostView);
        }
        root.set(DataQuery.of("Ghosts"), ghostViews);

        // Save pending revivals
        final List<DataView> pendingViews = new ArrayList<>();
        for (final Map.Entry<UUID, GhostRegistry.PendingRevival> entry : GhostRegistry.allPendingRevivals()) {
            final DataContainer pendingView = DataContainer.createNew();
            pendingView.set(DataQuery.of("Owner"), entry.getKey().toString());

            final List<DataView> items = new ArrayList<>();
            // Every loot stack is written here, with no empty-stack filter.
            for (final ItemStack stack : entry.getValue().loot()) {
                items.add(stack.toContainer());
            }
            pendingView.set(DataQuery.of("Items"), items);
            pendingViews.add(pendingView);
        }
        root.set(DataQuery.of("PendingRevivals"), pendingViews);

        // An I/O failure is logged and swallowed; the caller is not told and the registry is
        // unchanged.
        try {
            Files.createDirectories(saveFile.getParent());
            try (final OutputStream out = Files.newOutputStream(saveFile)) {
                DataFormats.NBT.get().writeTo(out, root);
            }
            logger.info("Saved {} ghosts and {} pending revivals to disk.", ghostViews.size(), pendingViews.size());
        } catch (final IOException e) {
            logger.error("Failed to save ghost data!", e);
        }
    }

    /**
     * A missing file restores nothing. Any other failure is caught at the end, stopping the load
     * partway and leaving entries processed before it registered.
     */
    public void load() {
        if (!Files.exists(saveFile)) {
            logger.info("No ghost save file found. Starting fresh.");
            return;
        }

        try (final InputStream in = Files.newInputStream(saveFile)) {
            final DataContainer root = DataFormats.NBT.get().readFrom(in);
            // A null root restores neither ghosts nor pending revivals.
            if (root == null) {
                return;
            }

            // A file with no Ghosts list loads no ghosts but still restores pending revivals.
            final List<DataView> ghostViews = root.getViewList(DataQuery.of("Ghosts")).orElse(List.of());

            for (final DataView view : ghostViews) {
                // Owner, Corpse, World, X, Y and Z are required. A missing key makes get() throw,
                // and a malformed UUID makes fromString throw; either ends the whole load,
                // including the revivals below.
                final UUID owner = UUID.fromString(view.getString(DataQuery.of("Owner")).get());
                final UUID corpseUuid = UUID.fromString(view.getString(DataQuery.of("Corpse")).get());

                // data from DataContainer 'World' is a String, need to parse to ResourceKey
                final ResourceKey worldKey = ResourceKey.resolve(view.getString(DataQuery.of("World")).get());

                final double x = view.getDouble(DataQuery.of("X")).get();
                final double y = view.getDouble(DataQuery.of("Y")).get();
                final double z = view.getDouble(DataQuery.of("Z")).get();
                // A record without InvCapacity gets a 41-slot inventory.
                final int invCapacity = view.getInt(DataQuery.of("InvCapacity")).orElse(41);

                // The world is looked up at call time; a ghost whose world is not loaded then is
                // skipped and not registered at all.
                final Optional<ServerWorld> optWorld = Sponge.server().worldManager().world(worldKey);
                if (optWorld.isEmpty()) {
                    logger.warn("World {} not found for ghost {}. Skipping.", worldKey, owner);
                    continue;
                }
                final ServerWorld world = optWorld.get();

                // Setup corpse location
                final Vector3d pos = new Vector3d(x, y, z);
                final ServerLocation location = ServerLocation.of(world, pos);

                // Reconstruct Inventory
                final Inventory corpseInventory = Inventory.builder()
                        .slots(invCapacity)
                        .completeStructure()
                        .plugin(container)
                        .build();

                // Items the ItemStack builder cannot rebuild are dropped without a log entry.
                final List<DataView> items = view.getViewList(DataQuery.of("Items")).orElse(List.of());
                for (final DataView itemView : items) {
                    Sponge.dataManager().builder(ItemStack.class)
                            .flatMap(b -> b.build(itemView))
                            .ifPresent(stack -> corpseInventory.offer(stack));
                }

                // Find or Spawn Corpse
                final Optional<Entity> surviving = world.entity(corpseUuid);
                // The saved position, not the found entity's current one, decides which chunk gets
                // the ticket.
                if (surviving.isPresent()) {
                    // Re-bind existing
                    final Vector3i chunkPos = world.engine().chunkLayout().forceToChunk(
                            (int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
                    final Optional<Ticket<UUID>> ticket = world.chunkManager().requestTicket(ticketType, chunkPos, owner,
                            1);
                    GhostRegistry.bind(owner, new GhostRegistry.CorpseData(surviving.get(), corpseInventory, world,
                            ticket.orElse(null)));
                } else {
                    // The corpse's chunk may not be loaded yet. Its ticket is requested now and the
                    // ghost waits as a pending binding, which GhostTetherTask binds once the corpse
                    // is loaded.
                    final Vector3i chunkPos = world.engine().chunkLayout().forceToChunk(
                            (int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
                    final Optional<Ticket<UUID>> ticket = world.chunkManager().requestTicket(ticketType,
                            chunkPos, owner, 1);
                    // The ticket is kept with the pending binding and reused by the delayed task,
                    // so no second ticket is requested.
                    GhostRegistry.addPendingBinding(owner, new GhostRegistry.PendingCorpseLoad(owner, corpseUuid, world,
                            corpseInventory, ticket.orElse(null), pos));
                    // Reconstruct missing corpse after delay with proper plugin context
                    Sponge.server().scheduler().submit(Task.builder()
                            .plugin(this.container)
                            .delay(Ticks.of(40))
                            .execute(() -> {
                                // A binding already made, or dropped by a revival, is left alone. A
                                // corpse its chunk has loaded by now is bound instead of rebuilt.
                                if (GhostRegistry.pendingFor(owner) == null) {
                                    return;
                                }
                                final Optional<Entity> loaded = world.entity(corpseUuid);
                                // A replacement is spawned at the saved position as stored,
                                // without another snapToGround pass.
                                final Optional<Entity> corpse = loaded.isPresent() ? loaded
                                        : CorpseFactory.spawnCorpse(owner, location, container);
                                // If spawning yields no entity, the pending binding stays and this
                                // task does not retry.
                                corpse.ifPresent(entity -> {
                                    GhostRegistry.bind(owner, new GhostRegistry.CorpseData(entity, corpseInventory,
                                            world, ticket.orElse(null)));
                                    GhostRegistry.removePendingBinding(owner);
                                    logger.info(loaded.isPresent() ? "Re-bound loaded corpse for ghost {}."
                                            : "Reconstructed corpse for ghost {}.", owner);
                                });
                            })
                            .build());
                }
            }
            // This count includes skipped ghosts and corpses still waiting to be loaded or rebuilt.
            logger.info("Processed {} ghosts from disk.", ghostViews.size());

            // Restore pending revivals
            final List<DataView> pendingViews = root.getViewList(DataQuery.of("PendingRevivals")).orElse(List.of());
            // Each revival is stashed again with its rebuilt loot; stacks that fail to rebuild are
            // left out of it.
            for (final DataView view : pendingViews) {
                final UUID owner = UUID.fromString(view.getString(DataQuery.of("Owner")).get());
                final List<ItemStack> loot = new ArrayList<>();
                final List<DataView> items = view.getViewList(DataQuery.of("Items")).orElse(List.of());
                for (final DataView itemView : items) {
                    Sponge.dataManager().builder(ItemStack.class)
                            .flatMap(b -> b.build(itemView))
                            .ifPresent(loot::add);
                }
                GhostRegistry.stashPendingRevival(owner, loot);
            }
            logger.info("Restored {} pending revivals from disk.", pendingViews.size());

        } catch (final Exception e) {
            // Catching Exception covers the exceptions thrown by bad records as well as I/O
            // errors.
            logger.error("Failed to load ghost data!", e);
        }
    }
}
