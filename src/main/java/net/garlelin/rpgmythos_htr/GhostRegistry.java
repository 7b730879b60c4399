/*
 * Keeps four concurrent maps: each ghost's bound corpse, a reverse index from corpse to owning
 * ghost, loot held for revival, and ghosts whose corpse entity has not been found yet. bind and
 * unbind keep the forward and reverse maps in step. A player counts as a ghost while present in
 * either the bound map or the pending map. Callers promote a pending entry by calling bind first
 * and then removePendingBinding, so isGhost stays true throughout.
 */
package net.garlelin.rpgmythos_htr;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.world.server.ServerWorld;
import org.spongepowered.api.world.server.Ticket;
import org.spongepowered.math.vector.Vector3d;

/**
 * Source of truth for ghost-to-corpse and corpse-to-owner relationships.
 *
 * <p>All state is stored in {@link ConcurrentHashMap}s and accessed through
 * static methods.</p>
 */
public final class GhostRegistry {

    /** Immutable holder for a ghost's tethered corpse data. */
    public record CorpseData(
        Entity corpse,
        Inventory inventory,
        ServerWorld world,
        Ticket<UUID> ticket
    ) {}

    /** Immutable holder for post-revive loot. */
    public record PendingRevival(List<ItemStack> loot) {}

    /** Immutable holder for ghosts awaiting corpse chunk load. */
    public record PendingCorpseLoad(
        UUID owner,
        UUID corpseUuid,
        ServerWorld world,
        Inventory inventory,
        Ticket<UUID> ticket,
        Vector3d savedPosition
    ) {}

    /**
     * Ghost player UUID to corpse data; each entry here has a matching reverse entry in
     * CORPSE_TO_OWNER.
     */
    private static final Map<UUID, CorpseData> GHOST_TO_CORPSE = new ConcurrentHashMap<>();
    /**
     * Corpse entity UUID to owning ghost. It is written only by bind and cleared only by unbind.
     */
    private static final Map<UUID, UUID> CORPSE_TO_OWNER = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingRevival> PENDING_REVIVALS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingCorpseLoad> PENDING_CORPSE_BINDINGS = new ConcurrentHashMap<>();

    /**
     * Overwrites any earlier binding for the player. The corpse UUID is read from the entity at
     * bind time, which keeps dataFor and ownerOfCorpse in agreement.
     */
    public static void bind(UUID playerUuid, CorpseData data) {
        GHOST_TO_CORPSE.put(playerUuid, data);
        CORPSE_TO_OWNER.put(data.corpse().uniqueId(), playerUuid);
    }

    /**
     * Clears the bound entry, its reverse index entry and any pending binding, so isGhost is false
     * afterwards. Stashed revival loot is left untouched. Calling it for a non-ghost is harmless
     * because the removes return null.
     */
    public static void unbind(UUID playerUuid) {
        CorpseData data = GHOST_TO_CORPSE.remove(playerUuid);
        if (data != null) {
            CORPSE_TO_OWNER.remove(data.corpse().uniqueId());
        }
        PENDING_CORPSE_BINDINGS.remove(playerUuid);
    }

    /**
     * Also true for ghosts awaiting corpse load, so dataFor can still return null when this
     * returns true.
     */
    public static boolean isGhost(UUID playerUuid) {
        return GHOST_TO_CORPSE.containsKey(playerUuid) || PENDING_CORPSE_BINDINGS.containsKey(playerUuid);
    }

    public static CorpseData dataFor(UUID playerUuid) {
        return GHOST_TO_CORPSE.get(playerUuid);
    }

    public static PendingCorpseLoad pendingFor(UUID playerUuid) {
        return PENDING_CORPSE_BINDINGS.get(playerUuid);
    }

    public static UUID ownerOfCorpse(UUID corpseUuid) {
        return CORPSE_TO_OWNER.get(corpseUuid);
    }

    public static void stashPendingRevival(UUID playerUuid, List<ItemStack> loot) {
        // List.copyOf stores a copy, so later edits to the caller's list do not change the stash.
        PENDING_REVIVALS.put(playerUuid, new PendingRevival(List.copyOf(loot)));
    }

    public static PendingRevival consumePendingRevival(UUID playerUuid) {
        // Removes while returning, so a stash is handed out at most once; returns null if there is
        // none.
        return PENDING_REVIVALS.remove(playerUuid);
    }

    public static void addPendingBinding(UUID owner, PendingCorpseLoad data) {
        PENDING_CORPSE_BINDINGS.put(owner, data);
    }

    public static void removePendingBinding(UUID owner) {
        PENDING_CORPSE_BINDINGS.remove(owner);
    }

    public static Set<Map.Entry<UUID, CorpseData>> allEntries() {
        // Returns the map's live entry view rather than a snapshot, so bind and unbind changes
        // show through during iteration.
        return GHOST_TO_CORPSE.entrySet();
    }

    public static Set<Map.Entry<UUID, PendingRevival>> allPendingRevivals() {
        return PENDING_REVIVALS.entrySet();
    }
}
