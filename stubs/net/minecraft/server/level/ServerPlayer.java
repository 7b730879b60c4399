/*
 * Stand-in for Minecraft's ServerPlayer: profile, inventory, abilities, game mode, experience, food,
 * messages (printed), death with its drops and respawn, saved to and loaded from NBT values.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Prediction;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends LivingEntity {
    public GameProfile gameProfile;
    public int permissionLevel;
    public final Inventory inventory = new Inventory();
    public final Inventory enderChest = new Inventory(27);
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final Abilities abilities = new Abilities();
    public final FoodData foodData = new FoodData();
    public GameType gameMode = GameType.SURVIVAL;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public boolean shiftKeyDown;
    public boolean dead;
    /** Where the player respawns; null for the world spawn. */
    public LevelData.RespawnData respawnConfig;
    /** Set by a death hook that keeps the inventory for this one death. */
    public boolean keepInventory;

    public ServerPlayer() {
        this.type = "minecraft:player";
    }

    @Override
    public ServerLevel level() {
        return this.level;
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    public String getPlainTextName() {
        return this.gameProfile.name();
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    public void onUpdateAbilities() {
        if (!this.abilities.mayfly) this.abilities.flying = false;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == this.gameMode) return false;
        this.gameMode = mode;
        mode.updatePlayerAbilities(this.abilities);
        return true;
    }

    public GameType gameMode() {
        return this.gameMode;
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public ItemStack getMainHandItem() {
        return this.inventory.getItem(this.inventory.selected);
    }

    @Override
    public boolean isInvulnerable() {
        return super.isInvulnerable() || this.abilities.invulnerable;
    }

    /**
     * Empty body: nothing is closed, whereas the real method closes the player's open menu and
     * tells the client.
     */
    public void closeContainer() {
    }

    public void setExperienceLevels(int levels) {
        this.experienceLevel = levels;
    }

    /**
     * The points argument is ignored and progress always drops to zero, whereas the real method
     * sets progress to the points' share of the current level.
     */
    public void setExperiencePoints(int points) {
        this.experienceProgress = 0;
    }

    /** Adds levels through the level-change hook. */
    public void giveExperienceLevels(int levels) {
        if (this.level.getServer().hooks.levelChange(this, levels)) return;
        this.experienceLevel = Math.max(0, this.experienceLevel + levels);
    }

    /** Adds points through the XP-change hook, levelling up as the points fill each level. */
    public void giveExperiencePoints(int points) {
        if (this.level.getServer().hooks.xpChange(this, points)) return;
        this.totalExperience += points;
        this.experienceProgress += (float) points / xpNeeded();
        while (this.experienceProgress >= 1) {
            this.experienceProgress = (this.experienceProgress - 1) * xpNeeded();
            giveExperienceLevels(1);
            this.experienceProgress /= xpNeeded();
        }
    }

    private int xpNeeded() {
        int l = this.experienceLevel;
        return l >= 30 ? 112 + (l - 30) * 9 : l >= 15 ? 37 + (l - 15) * 5 : 7 + l * 2;
    }

    /**
     * Prints the message to standard output instead of sending it to the client, as the real
     * player does.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat " + getPlainTextName() + "] " + message);
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[actionbar " + getPlainTextName() + "] " + message);
    }

    /**
     * Puts the player on top of the exact column given, whereas the real method may pick a nearby
     * spot within the spawn radius.
     */
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos pos) {
        return new BlockPos(pos.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * The randomly and prediction arguments are ignored, so the item appears at the player's feet
     * with no throw motion, unlike the real drop, which throws it.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        ItemEntity item = new ItemEntity();
        item.stack = stack.copy();
        item.setPos(this.x, this.y, this.z);
        this.level.addWithUUID(item);
        System.out.println("[world] " + getPlainTextName() + " dropped " + stack);
        return item;
    }

    @Override
    protected void onDeath() {
        this.dead = true;
        if (!this.keepInventory) {
            for (int i = 0; i < this.inventory.getContainerSize(); i++) {
                if (!this.inventory.getItem(i).isEmpty()) drop(this.inventory.getItem(i), true, Prediction.PREDICTED);
            }
            this.inventory.clearContent();
        }
        this.keepInventory = false;
        System.out.println("[world] " + getPlainTextName() + " died");
    }

    /** Brings a dead player back at the given place, with full health and food. */
    public void respawnAt(ServerLevel level, double x, double y, double z) {
        this.dead = false;
        this.health = getMaxHealth();
        this.foodData.foodLevel = 20;
        this.fireTicks = 0;
        teleportTo(level, x, y, z, java.util.Set.of(), this.yRot, this.xRot, true);
        level.getServer().hooks.respawn(this);
    }

    @Override
    public void save(Map<String, Object> tag) {
        super.save(tag);
        tag.put("Dimension", this.level.dimension().toString());
        // Stores the game mode's enum name and, in the next line, the abilities as a list of three
        // booleans, whereas the real player file stores a numeric game mode id and a named
        // abilities compound.
        tag.put("playerGameType", this.gameMode.name());
        tag.put("abilities", List.of(this.abilities.mayfly, this.abilities.flying, this.abilities.invulnerable));
        tag.put("XpLevel", this.experienceLevel);
        tag.put("XpTotal", this.totalExperience);
        tag.put("foodLevel", this.foodData.foodLevel);
        tag.put("Fire", this.fireTicks);
        tag.put("dead", this.dead);
        tag.put("Inventory", items(this.inventory));
        tag.put("EnderItems", items(this.enderChest));
    }

    private static List<Object> items(Inventory inventory) {
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty()) items.add(ItemStackWithSlot.CODEC.write(new ItemStackWithSlot(i, s)));
        }
        return items;
    }

    @Override
    public void load(Map<?, ?> tag) {
        super.load(tag);
        this.gameMode = GameType.valueOf((String) tag.get("playerGameType"));
        List<?> a = (List<?>) tag.get("abilities");
        this.abilities.mayfly = (Boolean) a.get(0);
        this.abilities.flying = (Boolean) a.get(1);
        this.abilities.invulnerable = (Boolean) a.get(2);
        this.experienceLevel = (int) num(tag.get("XpLevel"));
        this.totalExperience = (int) num(tag.get("XpTotal"));
        this.foodData.foodLevel = (int) num(tag.get("foodLevel"));
        this.fireTicks = (int) num(tag.get("Fire"));
        this.dead = flag(tag, "dead");
        for (String key : new String[] {"Inventory", "EnderItems"}) {
            for (Object o : (List<?>) tag.get(key)) {
                ItemStackWithSlot s = ItemStackWithSlot.CODEC.read(o);
                (key.equals("Inventory") ? this.inventory : this.enderChest).setItem(s.slot(), s.stack());
            }
        }
    }

    @Override
    public String describe() {
        return getPlainTextName() + " " + super.describe() + " mode="
                + this.gameMode.name().toLowerCase() + " mayfly=" + this.abilities.mayfly + " flying="
                + this.abilities.flying + " abilityInvulnerable=" + this.abilities.invulnerable + " food="
                + this.foodData.foodLevel + " fire=" + this.fireTicks + " xp=" + this.experienceLevel + " dead=" + this.dead
                + " inv=" + slots(this.inventory) + " ender=" + slots(this.enderChest);
    }

    private static String slots(Inventory inventory) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) s.append(s.isEmpty() ? "" : " ").append(i).append(":").append(inventory.getItem(i));
        }
        return "[" + s + "]";
    }
}
