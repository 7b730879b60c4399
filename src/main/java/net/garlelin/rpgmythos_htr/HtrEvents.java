/*
 * Listens to NeoForge game events to run a hardcore ghost mechanic. A player who dies in a
 * hardcore world is handed to GhostService.convert. Ghosts and their Mannequin corpses are then
 * looked up by UUID in the per-server GhostData from GhostService.data. Ghosts are cut off from
 * damage, interaction, attacks, pickup, XP and dimension travel. Corpses cannot be hurt or killed,
 * and any player who is not a ghost can use one to revive its owner, as can an operator with
 * /reincarnate.
 */
package net.garlelin.rpgmythos_htr;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

public final class HtrEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent e) {
        // Corpses of already revived players must not be loaded back from disk.
        if (e.loadedFromDisk() && e.getEntity() instanceof Mannequin m && e.getLevel() instanceof ServerLevel sl
                && GhostService.data(sl.getServer()).isTombstoned(m.getUUID())) {
            e.setCanceled(true);
            LOGGER.info("Tombstone hit: blocked revived corpse {} from joining.", m.getUUID());
        }
    }

    /**
     * This is false for anything that is not a ServerPlayer, so the handlers that use it do
     * nothing on the client.
     */
    private static boolean isGhost(Entity e) {
        return e instanceof ServerPlayer sp && GhostService.data(sp.level().getServer()).isGhost(sp.getUUID());
    }

    /**
     * LOWEST priority means this runs after handlers at higher priorities, so its cancel is the
     * last word on the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof Mannequin m && m.level() instanceof ServerLevel sl
                && GhostService.data(sl.getServer()).ownerOfCorpse(m.getUUID()) != null) {
            // A tracked corpse never dies, whatever got its health to zero; it is healed back to
            // full instead.
            e.setCanceled(true);
            m.setHealth(m.getMaxHealth());
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.level();
        // In worlds that are not hardcore, players die normally and never become ghosts.
        if (!level.getLevelData().isHardcore()) return;
        if (isGhost(sp)) {
            // A ghost that still reaches a death event is healed in place, so it stays a ghost.
            e.setCanceled(true);
            sp.setHealth(sp.getMaxHealth());
            return;
        }
        // The death goes ahead as usual whenever convert returns false.
        if (GhostService.convert(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent e) {
        LivingEntity t = e.getEntity();
        if (!(t.level() instanceof ServerLevel sl)) return;
        GhostData d = GhostService.data(sl.getServer());
        // Ghost players and tracked corpses ignore all incoming damage on the server.
        if (t instanceof ServerPlayer sp && d.isGhost(sp.getUUID())) e.setCanceled(true);
        else if (t instanceof Mannequin && d.ownerOfCorpse(t.getUUID()) != null) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onInteractEntity(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (e.getLevel().isClientSide()) return;

        GhostData d = GhostService.data(sp.level().getServer());
        // Ghosts are refused every entity interaction, corpses included, so a ghost can never
        // start a revival.
        if (d.isGhost(sp.getUUID())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        UUID owner = d.ownerOfCorpse(e.getTarget().getUUID());
        // A null owner means the target is not a tracked corpse, and normal interaction proceeds.
        if (owner == null) return;

        // The event is cancelled for both hands so the mannequin's own interaction never runs, but
        // only the main-hand event goes on below, so one click does not act twice.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);

        if (e.getHand() != InteractionHand.MAIN_HAND) return;

        ItemStack held = sp.getMainHandItem();
        if (sp.isShiftKeyDown() && held.is(Items.TOTEM_OF_UNDYING)) {
            // Levels are checked before anything is taken; with 29 levels the player gets the
            // message and keeps the totem.
            if (sp.experienceLevel < GhostService.REVIVAL_LEVELS) {
                GhostService.msg(sp, "You need " + GhostService.REVIVAL_LEVELS + " levels to perform this revival.",
                        ChatFormatting.RED);
                return;
            }

            // The totem and 30 levels are taken before revive is called, and its result only
            // decides whether the success message is sent.
            held.shrink(1);
            sp.giveExperienceLevels(-GhostService.REVIVAL_LEVELS);

            // The interacting player is passed as the reviver here, while the command passes null.
            if (GhostService.revive(sp.level().getServer(), owner, sp)) {
                GhostService.msg(sp, "Revival successful!", ChatFormatting.GREEN);
            }
        } else {
            sp.sendOverlayMessage(Component.literal("Sneak and right-click with a Totem of Undying to revive.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            GhostData d = GhostService.data(sp.level().getServer());
            // A non-null list marks a revival done while this player was offline, as the command's
            // message says, and that revival is finished now.
            List<ItemStackWithSlot> pendingLoot = d.consumePendingRevive(sp.getUUID());

            if (pendingLoot != null) {
                GhostService.completePendingRevive(sp, pendingLoot);
            } else if (d.isGhost(sp.getUUID())) {
                // A player who is still a ghost has the ghost state applied again on every login.
                GhostService.applyGhostState(sp, false);
            }
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        // Ghosts cannot use items, and the FAIL result tells the game the use did not happen.
        if (isGhost(e.getEntity())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (isGhost(e.getEntity())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        // Left-clicking blocks is cancelled for ghosts, so they cannot mine or hit blocks.
        if (isGhost(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        // Ghosts cannot attack anything, and no attacker can hit a tracked corpse.
        if (isGhost(e.getEntity())) e.setCanceled(true);
        else if (e.getTarget().level() instanceof ServerLevel sl
                && GhostService.data(sl.getServer()).ownerOfCorpse(e.getTarget().getUUID()) != null) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPickup(ItemEntityPickupEvent.Pre e) {
        // FALSE forbids the pickup, so ghosts leave item entities on the ground.
        if (isGhost(e.getPlayer())) e.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent
    public void onXp(PlayerXpEvent.XpChange e) {
        // Both XP point changes and level changes are blocked, so a ghost's experience stays
        // frozen.
        if (isGhost(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onLevels(PlayerXpEvent.LevelChange e) {
        if (isGhost(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post e) {
        // Tether check runs every 10 ticks.
        if (e.getEntity() instanceof ServerPlayer sp && sp.level().getGameTime() % 10 == 0) {
            GhostService.tetherTick(sp);
        }
    }

    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent e) {
        // Ghosts can change dimension only while GhostService.tetherBypass is set.
        if (!GhostService.tetherBypass && isGhost(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent e) {
        // Requires gamemaster permission level 2 and accepts one or more game profiles as targets.
        e.getDispatcher().register(
                Commands.literal("reincarnate")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    MinecraftServer server = src.getServer();
                                    GhostData d = GhostService.data(server);
                                    int revived = 0;

                                    // Each matched profile is handled on its own, so one bad
                                    // target does not stop the rest.
                                    for (NameAndId target : GameProfileArgument.getGameProfiles(ctx, "player")) {
                                        if (!d.isGhost(target.id())) {
                                            src.sendFailure(Component.literal(target.name() + " is not a ghost."));
                                            continue;
                                        }

                                        // Online status is read before revive runs, so the message
                                        // reflects the moment the command was run.
                                        boolean online = server.getPlayerList().getPlayer(target.id()) != null;
                                        if (GhostService.revive(server, target.id(), null)) {
                                            revived++;
                                            String text = "Revived " + target.name() + (online ? "" : ". Their loot will be returned when they next log in.");
                                            src.sendSuccess(() -> Component.literal(text), true);
                                        }
                                    }
                                    // The command result is the number revived; for two targets
                                    // where one is not a ghost it returns 1.
                                    return revived;
                                })));
    }
}
