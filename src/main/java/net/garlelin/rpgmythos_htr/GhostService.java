/*
 * Drives a player's death-to-revival cycle on top of the overworld's GhostData, fetched through
 * data on every call. convert spawns the corpse first and only then moves the inventory into a
 * Corpse record and turns the player into a ghost. tetherTick keeps an existing ghost in that
 * state and within range of its body. revive discards the body and restores an online owner. It
 * routes the loot to an explicit recipient, to the owner, or into a pending entry that
 * completePendingRevive finishes at login. Besides GhostData, the only shared state is the
 * tetherBypass flag raised around tether teleports.
 */
package net.garlelin.rpgmythos_htr;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Ghost lifecycle: death → corpse + floating ghost, tether, and revival.
 *
 * <p>On death the player's inventory is moved into a mannequin corpse and the
 * player becomes an adventure-mode, flying, invisible, invulnerable, silent
 * ghost. Revival hands the corpse's loot back and moves the player to the
 * world spawn.
 */
public final class GhostService {

	private static final Logger LOGGER = LogUtils.getLogger();

	private GhostService() {
	}

	/** Set while {@link #tetherTick} teleports a ghost back to its corpse. */
	public static boolean tetherBypass = false;

	public static final int REVIVAL_LEVELS = 30;

	/** Pull radius back to the body, in blocks. */
	public static final double TETHER_RADIUS = 50.0;

	/** Inventory slot range (armor and offhand) restored to the original slot on revival. */
	private static final int FIRST_EQUIPMENT_SLOT = 36;

	/**
	 * Inclusive bound, so slots 36 through 40 (five slots) count as equipment.
	 */
	private static final int LAST_EQUIPMENT_SLOT = 40;

	/**
	 * Stored on the overworld so all dimensions share one record; computeIfAbsent creates an empty
	 * one through TYPE on first use.
	 */
	public static GhostData data(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(GhostData.TYPE);
	}

	/**
	 * Converts a dying player into a ghost. The player stays connected.
	 *
	 * @return true if the player is now a ghost (death processing should be
	 *     cancelled); false if corpse spawning failed and vanilla death should
	 *     proceed untouched (no loot seizure without a corpse).
	 */
	public static boolean convert(ServerPlayer p) {
		ServerLevel level = p.level();
		GhostData d = data(level.getServer());
		// The body is placed on snapped ground rather than at the exact death point, so a body
		// from a mid-air death lands on something solid.
		Vec3 pos = GroundSnapper.snap(level, p.position());

		// Spawn the corpse BEFORE touching anything else: if it can't materialize,
		// the player is left untouched.
		Entity corpseEntity = spawnCorpse(level, p, pos);
		if (corpseEntity == null) {
			LOGGER.error("Corpse spawn failed for {}; letting vanilla death proceed.", p.getPlainTextName());
			return false;
		}

		p.closeContainer();

		// Move the whole inventory into the corpse and clear the player's XP.
		Inventory inv = p.getInventory();
		// Each non-empty stack is copied with its slot index, so deliverLoot can return armor and
		// offhand to their slots. The copies also stay independent of the stacks clearContent
		// removes.
		List<ItemStackWithSlot> loot = new ArrayList<>();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty()) {
				loot.add(new ItemStackWithSlot(i, s.copy()));
			}
		}
		// The record is written before the inventory is cleared, so the loot is already held in
		// GhostData when the player's items go.
		d.addCorpse(p.getUUID(), corpseEntity.getUUID(), level.dimension(), pos, loot);
		inv.clearContent();
		p.setExperienceLevels(0);
		p.setExperiencePoints(0);
		// All three experience fields are zeroed; experience is not stored in the corpse, so it is
		// lost.
		p.totalExperience = 0;

		// Restore health, food and fire so the ghost isn't left dying.
		p.setHealth(p.getMaxHealth());
		// 20 is a full food bar.
		p.getFoodData().setFoodLevel(20);
		p.clearFire();

		applyGhostState(p, true);
		// 4.0 is a squared distance, so the player is moved only when more than 2 blocks from the
		// body; a snap 3 blocks lower gives 9 > 4 and teleports.
		if (p.position().distanceToSqr(pos) > 4.0) {
			p.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), p.getYRot(), p.getXRot(), true);
		}
		d.setDirty();
		msg(p, "Oh no! It appears you have died!", ChatFormatting.GRAY);
		return true;
	}

	/**
	 * Applies the ghost presentation: adventure mode stops block breaking and
	 * placing, {@code mayfly} handles movement, invulnerability handles every
	 * form of damage, and invisibility + silence keep the ghost unnoticed.
	 *
	 * @param initial true to also start flying (right after death);
	 *            false when re-applying the ghost state later.
	 */
	public static void applyGhostState(ServerPlayer p, boolean initial) {
		// The game mode is set before the abilities because a mode change rewrites them; reversing
		// the order would undo mayfly and invulnerable.
		p.setGameMode(GameType.ADVENTURE);
		p.getAbilities().mayfly = true;
		p.getAbilities().invulnerable = true;
		if (initial) {
			p.getAbilities().flying = true;
		}
		// Sends the changed abilities to the client; without it the client would not know it may
		// fly.
		p.onUpdateAbilities();
		p.setSilent(true);
		// Duration -1 makes the effect infinite, and the three false flags hide particles and
		// icon. The check keeps an existing invisibility instead of replacing it.
		if (!p.hasEffect(MobEffects.INVISIBILITY)) {
			p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false, false));
		}
	}

	/** Standard survival presentation — the inverse of {@link #applyGhostState}. */
	public static void restoreNormal(ServerPlayer p) {
		// Always survival, whatever mode the player had before dying.
		p.setGameMode(GameType.SURVIVAL);
		p.getAbilities().flying = false;
		p.getAbilities().mayfly = false;
		p.getAbilities().invulnerable = false;
		p.onUpdateAbilities();
		p.setSilent(false);
		// Removes any invisibility, including one the player had from another source.
		p.removeEffect(MobEffects.INVISIBILITY);
	}

	/**
	 * Revives a corpse. The body is removed and the owner, if online, is
	 * restored and moved to spawn; an offline owner is revived on next login.
	 *
	 * @param recipient who receives the body's loot; {@code null} gives it to the
	 *     owner, or banks it for the owner's next login if they are offline.
	 * @return true if the corpse existed.
	 */
	public static boolean revive(MinecraftServer server, UUID owner, ServerPlayer recipient) {
		GhostData d = data(server);
		GhostData.Corpse c = d.corpse(owner);
		if (c == null) {
			return false;
		}

		// Discard the mannequin; if its chunk isn't loaded, tombstone its UUID so it
		// can be recognised when it loads later.
		ServerLevel lvl = server.getLevel(c.dim);
		// A missing dimension is treated like an unloaded chunk, so the corpse entity is
		// tombstoned.
		Entity e = lvl == null ? null : lvl.getEntity(c.entity);
		if (e != null) {
			e.discard();
		} else {
			d.addTombstone(c.entity);
			LOGGER.info("Corpse entity for {} not loaded during revive; tombstoned {}.", owner, c.entity);
		}

		// After this, isGhost is false for the owner, so tetherTick stops acting on them.
		d.removeCorpse(owner);

		// Null means the owner is offline.
		ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(owner);
		if (ownerPlayer != null) {
			restoreNormal(ownerPlayer);
			teleportToSpawn(ownerPlayer);
		}

		// Example: with no recipient and an offline owner, receiver is null and the loot is
		// banked. With a recipient and an offline owner, the recipient gets the loot and the owner
		// is banked an empty list, so the login revive still happens.
		ServerPlayer receiver = recipient != null ? recipient : ownerPlayer;
		if (receiver != null) {
			deliverLoot(receiver, c.loot);
		}

		// An offline owner gets a pending revive for next login; it carries the loot
		// only if nobody received it here.
		if (ownerPlayer == null) {
			d.addPendingRevive(owner, receiver == null ? c.loot : List.of());
		}
		return true;
	}

	/** Puts the loot back: equipment slots where still free, general inventory otherwise. */
	private static void deliverLoot(ServerPlayer recipient, List<ItemStackWithSlot> loot) {
		Inventory inv = recipient.getInventory();
		List<ItemStack> rest = new ArrayList<>();
		for (ItemStackWithSlot it : loot) {
			ItemStack s = it.stack().copy();
			int slot = it.slot();
			// An equipment stack only goes back to its slot if that slot is empty, so armor the
			// recipient already wears is never overwritten; otherwise it joins the general list.
			if (slot >= FIRST_EQUIPMENT_SLOT && slot <= LAST_EQUIPMENT_SLOT && inv.getItem(slot).isEmpty()) {
				inv.setItem(slot, s);
			} else {
				rest.add(s);
			}
		}
		// General items are added only after every equipment slot is settled. Whatever inv.add
		// cannot place is dropped at the recipient.
		for (ItemStack s : rest) {
			if (!inv.add(s)) {
				recipient.drop(s, false, Prediction.PREDICTED);
			}
		}
	}

	/**
	 * Finishes a revival for an owner who was offline when it ran: the ghost
	 * returns to life at spawn and the banked {@code loot} goes in.
	 */
	public static void completePendingRevive(ServerPlayer p, List<ItemStackWithSlot> loot) {
		// Runs the same restore-then-teleport sequence as an online revive.
		restoreNormal(p);
		teleportToSpawn(p);
		// An empty list comes from a revive whose loot went to another recipient, or from a
		// migrated legacy entry.
		if (!loot.isEmpty()) {
			deliverLoot(p, loot);
		}
	}

	/** Moves a player to the server's world spawn. */
	public static void teleportToSpawn(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		LevelData.RespawnData rd = server.getRespawnData();
		ServerLevel target = server.getLevel(rd.dimension());
		// If the spawn dimension does not exist, the player is left where they are.
		if (target == null) {
			return;
		}
		// adjustSpawnLocation picks a standing spot near the spawn position; the +0.5 offsets
		// centre the player on that block.
		BlockPos bp = p.adjustSpawnLocation(target, rd.pos());
		p.teleportTo(target, bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5, Set.of(), rd.yaw(), rd.pitch(), true);
	}

	/**
	 * Spawns the player's mannequin body from NBT through the entity load
	 * pipeline: the owner's profile, a lying pose, immovable and invulnerable.
	 *
	 * @return the spawned entity, or {@code null} if it couldn't be built or added.
	 */
	private static Entity spawnCorpse(ServerLevel level, ServerPlayer owner, Vec3 pos) {
		try {
			// Registry-aware ops are needed because the profile and text component codecs encode
			// registry-backed data.
			RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
			CompoundTag tag = new CompoundTag();
			tag.putString("id", "minecraft:mannequin");
			ListTag posTag = new ListTag();
			posTag.add(DoubleTag.valueOf(pos.x));
			posTag.add(DoubleTag.valueOf(pos.y));
			posTag.add(DoubleTag.valueOf(pos.z));
			tag.put("Pos", posTag);
			ListTag rot = new ListTag();
			// Rotation is yaw then pitch: the body keeps the player's facing with a level pitch.
			rot.add(FloatTag.valueOf(owner.getYRot()));
			rot.add(FloatTag.valueOf(0f));
			tag.put("Rotation", rot);

			// getOrThrow turns an encode failure into an IllegalStateException, which the catch
			// below turns into a null return.
			Tag profile = ResolvableProfile.CODEC
				.encodeStart(ops, ResolvableProfile.createResolved(owner.getGameProfile()))
				.getOrThrow(msg -> new IllegalStateException(msg));
			tag.put("profile", profile);

			Tag bodyName = ComponentSerialization.CODEC
				.encodeStart(ops, Component.literal(owner.getPlainTextName() + "'s Body"))
				.getOrThrow(msg -> new IllegalStateException(msg));

			tag.putString("description", "Player Corpse");
			tag.put("CustomName", bodyName.copy());
			tag.putString("pose", "swimming");
			tag.putBoolean("immovable", true);
			tag.putBoolean("Invulnerable", true);
			tag.putBoolean("NoGravity", true);

			// The lambda returns the entity only if addWithUUID accepted it.
			return EntityType.loadEntityRecursive(
				tag, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false),
				e -> level.addWithUUID(e) ? e : null
			);
		} catch (RuntimeException ex) {
			// Any runtime failure yields null, which convert answers by letting vanilla death run
			// with the inventory untouched.
			LOGGER.error("Failed to build corpse", ex);
			return null;
		}
	}

	/**
	 * Per-tick tether: an out-of-range or wrong-dimension ghost is moved back to
	 * its corpse.
	 */
	public static void tetherTick(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		GhostData.Corpse c = data(server).corpse(p.getUUID());
		if (c == null) {
			return;
		}
		// Re-assert the ghost state in case anything changed it since death.
		reassertGhostState(p);
		// If the corpse dimension is unknown, the ghost is kept in ghost state but not pulled.
		ServerLevel corpseLevel = server.getLevel(c.dim);
		if (corpseLevel == null) {
			return;
		}
		boolean wrongDim = p.level().dimension() != c.dim;
		// The squared distance is compared with 50 × 50 = 2500; a ghost 51 blocks away gives 2601
		// and is pulled back.
		if (wrongDim || p.position().distanceToSqr(c.pos) > TETHER_RADIUS * TETHER_RADIUS) {
			// The flag marks this teleport as a tether move. finally resets it even if teleportTo
			// throws, so later teleports are never mistaken for one.
			tetherBypass = true;
			boolean ok;
			try {
				ok = p.teleportTo(corpseLevel, c.pos.x, c.pos.y, c.pos.z, Set.of(), p.getYRot(), p.getXRot(), true);
			} finally {
				tetherBypass = false;
			}
			// The message appears only when the teleport succeeded.
			if (ok) {
				p.sendOverlayMessage(Component.literal("You can't stray far from your body.")
					.withStyle(ChatFormatting.GRAY));
			}
		}
	}

	/**
	 * Keeps a ghost in the ghost presentation if anything knocked it out. Cheap
	 * no-op when it's still in the right state, so it's safe to call every tick.
	 */
	private static void reassertGhostState(ServerPlayer p) {
		// Outside adventure mode the whole state is reapplied, without forcing flight, since a
		// mode change also rewrote the abilities.
		if (p.gameMode() != GameType.ADVENTURE) {
			applyGhostState(p, false);
			return;
		}
		// Only push an abilities update when something actually changed.
		Abilities a = p.getAbilities();
		if (!a.mayfly || !a.invulnerable) {
			a.mayfly = true;
			a.invulnerable = true;
			p.onUpdateAbilities();
		}
		if (!p.hasEffect(MobEffects.INVISIBILITY)) {
			p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false, false));
		}
		// Checked first so setSilent runs only on an actual change.
		if (!p.isSilent()) {
			p.setSilent(true);
		}
	}

	/** Sends a colored system message to the player's chat. */
	public static void msg(ServerPlayer p, String text, ChatFormatting color) {
		p.sendSystemMessage(Component.literal(text).withStyle(color));
	}
}
