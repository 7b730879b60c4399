/*
 * Keeps the server-wide ghost records that must survive a restart: each owner's live corpse, the
 * corpse entity UUIDs marked as tombstones, and loot banked for owners revived while offline.
 * Corpses are indexed twice, owner to corpse and corpse entity to owner, and addCorpse and
 * removeCorpse update both maps together. On save the codec flattens the maps into lists through
 * pack and packPending. On load it rebuilds them through the private constructor. Mutators call
 * setDirty when they change state, so the world's data storage writes the new state back.
 */
package net.garlelin.rpgmythos_htr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Persisted ghost state:
 * <ul>
 *   <li>{@code corpses} — live corpses indexed by ghost owner.</li>
 *   <li>{@code tombstones} — corpse entity UUIDs whose mannequin was not loaded
 *       when its owner was revived.</li>
 *   <li>{@code pendingRevives} — revives that ran while the owner was offline;
 *       finished when they next log in.</li>
 * </ul>
 */
public final class GhostData extends SavedData {

	/** A live corpse belonging to {@link #owner}. */
	public static final class Corpse {

		/**
		 * Key in byOwner; at most one corpse is held per owner.
		 */
		public final UUID owner;

		/**
		 * UUID of the mannequin in the world, key in corpseToOwner, and the value tombstoned when
		 * revive cannot find the entity.
		 */
		public final UUID entity;

		/**
		 * Resolved with server.getLevel during revive and tether; an unknown dimension makes both
		 * skip their entity or teleport step.
		 */
		public final ResourceKey<Level> dim;

		/**
		 * Snapped landing point, used as the tether anchor and teleport target.
		 */
		public final Vec3 pos;

		/** Snapshot of the owner's inventory, tagged by slot index — never the live list. */
		public final List<ItemStackWithSlot> loot;

		/**
		 * Package-private, so corpses are only built by GhostData, either in addCorpse or when
		 * loading.
		 */
		Corpse(
			UUID owner,
			UUID entity,
			ResourceKey<Level> dim,
			Vec3 pos,
			List<ItemStackWithSlot> loot
		) {
			this.owner = owner;
			this.entity = entity;
			this.dim = dim;
			this.pos = pos;
			// List.copyOf gives an unmodifiable copy, so later edits to the caller's list never
			// reach the stored loot; it also throws on null elements.
			this.loot = List.copyOf(loot);
		}
	}

	/**
	 * On-disk form of a Corpse: corpse holds Corpse.entity and items holds Corpse.loot.
	 */
	public record Saved(
		UUID owner,
		UUID corpse,
		ResourceKey<Level> dim,
		Vec3 pos,
		List<ItemStackWithSlot> items
	) {

		/**
		 * items is optional with an empty default, so a record saved without loot still loads, as
		 * a corpse with nothing in it.
		 */
		static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("owner").forGetter(Saved::owner),
			UUIDUtil.CODEC.fieldOf("corpse").forGetter(Saved::corpse),
			Level.RESOURCE_KEY_CODEC.fieldOf("dim").forGetter(Saved::dim),
			Vec3.CODEC.fieldOf("pos").forGetter(Saved::pos),
			ItemStackWithSlot.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(Saved::items)
		).apply(i, Saved::new));
	}

	/**
	 * One owner's banked loot as stored under the "pending" key.
	 */
	public record PendingRevive(UUID owner, List<ItemStackWithSlot> items) {

		static final Codec<PendingRevive> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("owner").forGetter(PendingRevive::owner),
			ItemStackWithSlot.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(PendingRevive::items)
		).apply(i, PendingRevive::new));
	}

	/**
	 * Every field is optional with an empty default, so a missing key loads as an empty part
	 * rather than failing the whole record.
	 */
	public static final Codec<GhostData> CODEC = RecordCodecBuilder.create(i -> i.group(
		Saved.CODEC.listOf().optionalFieldOf("corpses", List.of()).forGetter(GhostData::pack),
		// Legacy: a bare list of owners with pending revives and no loot. It is
		// read for migration only and always written back empty.
		UUIDUtil.CODEC.listOf().optionalFieldOf("pending_revives", List.of()).forGetter(d -> List.of()),
		PendingRevive.CODEC.listOf().optionalFieldOf("pending", List.of()).forGetter(GhostData::packPending),
		UUIDUtil.CODEC.listOf().optionalFieldOf("tombstones", List.of()).forGetter(d -> List.copyOf(d.tombstones))
	).apply(i, (saved, legacyPending, pending, tombs) ->
		new GhostData(saved, legacyPending, pending, tombs)
	));

	/**
	 * GhostData::new supplies the empty state used when no saved data exists yet.
	 */
	public static final SavedDataType<GhostData> TYPE = new SavedDataType<>(
		Identifier.fromNamespaceAndPath("rpgmythos_htr", "ghosts"),
		GhostData::new,
		CODEC
	);

	private final Map<UUID, Corpse> byOwner = new HashMap<>();

	/**
	 * Reverse index so ownerOfCorpse is a single lookup instead of a scan of byOwner.
	 */
	private final Map<UUID, UUID> corpseToOwner = new HashMap<>();

	private final Set<UUID> tombstones;

	/** Owner → loot concatenated across every revive banked while they were offline. */
	private final Map<UUID, List<ItemStackWithSlot>> pendingRevives;

	/**
	 * Used by TYPE for a world with no saved ghost data.
	 */
	public GhostData() {
		this.tombstones = new HashSet<>();
		this.pendingRevives = new HashMap<>();
	}

	/**
	 * Only the codec calls this; each list may be empty but is never null, since every field
	 * defaults to List.of().
	 */
	private GhostData(
		List<Saved> saved,
		List<UUID> legacyPending,
		List<PendingRevive> pending,
		List<UUID> tombs
	) {
		this.tombstones = new HashSet<>();
		this.pendingRevives = new HashMap<>();
		// Both indexes are filled from the same record; if two records share an owner, the later
		// one wins in byOwner.
		for (Saved s : saved) {
			Corpse c = new Corpse(s.owner(), s.corpse(), s.dim(), s.pos(), s.items());
			this.byOwner.put(c.owner, c);
			this.corpseToOwner.put(c.entity, c.owner);
		}
		for (UUID id : legacyPending) {
			// Legacy entries carry no loot — migrate to an empty entry.
			this.pendingRevives.computeIfAbsent(id, k -> new ArrayList<>());
		}
		// An owner listed in both the legacy and the new format ends up with one entry: the empty
		// migrated list plus the new items.
		for (PendingRevive p : pending) {
			this.pendingRevives.computeIfAbsent(p.owner(), k -> new ArrayList<>()).addAll(p.items());
		}
		this.tombstones.addAll(tombs);
	}

	/**
	 * Order follows HashMap iteration, so the saved list order is not stable between saves.
	 */
	private List<Saved> pack() {
		return this.byOwner.values()
			.stream()
			.map(c -> new Saved(c.owner, c.entity, c.dim, c.pos, c.loot))
			.toList();
	}

	/**
	 * Each loot list is copied so the encoded record does not share the live ArrayList that
	 * addPendingRevive keeps appending to.
	 */
	private List<PendingRevive> packPending() {
		return this.pendingRevives.entrySet()
			.stream()
			.map(e -> new PendingRevive(e.getKey(), List.copyOf(e.getValue())))
			.toList();
	}

	public void addTombstone(UUID corpseEntity) {
		// Set.add returns false for a UUID already present, so repeated tombstoning does not mark
		// the data dirty again.
		if (this.tombstones.add(corpseEntity)) {
			setDirty();
		}
	}

	public boolean isTombstoned(UUID entity) {
		return this.tombstones.contains(entity);
	}

	public boolean isGhost(UUID player) {
		return this.byOwner.containsKey(player);
	}

	/**
	 * Returns null when the player is not a ghost.
	 */
	public Corpse corpse(UUID owner) {
		return this.byOwner.get(owner);
	}

	/** The owner whose ghost {@code corpseEntity} represents, if tracked. */
	public UUID ownerOfCorpse(UUID corpseEntity) {
		return this.corpseToOwner.get(corpseEntity);
	}

	/**
	 * The returned Corpse holds a copy of loot, not the caller's list.
	 */
	public Corpse addCorpse(
		UUID owner,
		UUID entity,
		ResourceKey<Level> dim,
		Vec3 pos,
		List<ItemStackWithSlot> loot
	) {
		Corpse c = new Corpse(owner, entity, dim, pos, loot);
		this.byOwner.put(owner, c);
		this.corpseToOwner.put(entity, owner);
		setDirty();
		return c;
	}

	/**
	 * Does nothing, and does not mark dirty, when the owner has no corpse.
	 */
	public void removeCorpse(UUID owner) {
		Corpse c = this.byOwner.remove(owner);
		if (c != null) {
			this.corpseToOwner.remove(c.entity);
			setDirty();
		}
	}

	/** Banks a revive's loot for an offline {@code owner}; repeated calls concatenate. */
	public void addPendingRevive(UUID owner, List<ItemStackWithSlot> loot) {
		// Example: two offline revives banking [A] and then [B] leave [A, B]. An empty loot list
		// still creates the entry, so the owner is still revived at login.
		this.pendingRevives.computeIfAbsent(owner, k -> new ArrayList<>()).addAll(loot);
		setDirty();
	}

	/** Removes and returns the banked loot for {@code owner}, or {@code null} if none. */
	public List<ItemStackWithSlot> consumePendingRevive(UUID owner) {
		// Removal makes a second call return null. An entry migrated from the legacy format, or
		// one banked with no loot, returns an empty list rather than null.
		List<ItemStackWithSlot> loot = this.pendingRevives.remove(owner);
		if (loot != null) {
			setDirty();
		}
		return loot;
	}

	public Collection<Corpse> allCorpses() {
		// Returns a snapshot, so callers can iterate while corpses are added or removed.
		return List.copyOf(this.byOwner.values());
	}
}
