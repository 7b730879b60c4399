/*
 * The stand-in server's console: starts the server with a platform layer, runs commands ("/..." as
 * the console, "as NAME /..." as a player) and the host actions listed in the README.
 */
package standin.host;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Console implements Consumer<String> {
    private final MinecraftServer server;

    public Console(String platform, boolean hardcore) throws Exception {
        Hooks hooks = (Hooks) Class.forName("standin." + platform + "." + (platform.equals("neoforge") ? "NeoForgeLayer" : "SpongeLayer"))
                .getConstructor().newInstance();
        this.server = new MinecraftServer(Path.of("").toAbsolutePath(), hardcore, hooks);
        this.server.start();
    }

    @Override
    public void accept(String line) {
        try {
            if (line.startsWith("/")) {
                this.server.runCommand(new CommandSourceStack(this.server, null, 4), line.substring(1));
            } else if (line.startsWith("as ")) {
                String[] w = line.split(" ", 3);
                ServerPlayer p = player(w[1]);
                this.server.runCommand(new CommandSourceStack(this.server, p, p.permissionLevel), w[2].substring(1));
            } else {
                action(line.split(" +"));
            }
        } catch (RuntimeException e) {
            System.out.println("[host] error: " + e);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = this.server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** A player by name, or body:NAME for the corpse showing NAME's profile. */
    private Entity target(String name) {
        if (!name.startsWith("body:")) return player(name);
        for (ServerLevel level : this.server.levels()) {
            for (Entity e : level.entities.values()) {
                if (e instanceof Mannequin m && m.profile != null && m.profile.profile().name().equals(name.substring(5))) return e;
            }
        }
        throw new IllegalArgumentException("no loaded " + name);
    }

    private ServerLevel level(String[] w, int i) {
        return w.length > i ? this.server.getLevel(ResourceKey.create(Identifier.parse(w[i]))) : this.server.overworld();
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static void say(Object result) {
        System.out.println("[host] " + result);
    }

    private void action(String[] w) {
        switch (w[0]) {
            case "join" -> this.server.getPlayerList().join(w[1], w.length > 2 && w[2].equals("op"));
            case "leave" -> this.server.getPlayerList().remove(player(w[1]));
            case "stop" -> this.server.stop();
            case "tick" -> {
                for (int n = w.length > 1 ? i(w[1]) : 1; n > 0; n--) this.server.tick();
            }
            case "give" -> {
                ItemStack stack = new ItemStack(Item.byId(w[2]), w.length > 3 ? i(w[3]) : 1);
                if (w.length > 4) player(w[1]).getInventory().setItem(i(w[4]), stack);
                else player(w[1]).getInventory().add(stack);
            }
            case "xp" -> player(w[1]).giveExperienceLevels(i(w[2]));
            case "addxp" -> player(w[1]).giveExperiencePoints(i(w[2]));
            case "sneak" -> player(w[1]).shiftKeyDown = w[2].equals("on");
            case "tp" -> {
                ServerPlayer p = player(w[1]);
                ServerLevel to = level(w, 5);
                p.level.removeEntity(p);
                p.level = to;
                to.entities.put(p.uuid, p);
                p.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            }
            case "setblock" -> level(w, 5).setBlock(new BlockPos(i(w[1]), i(w[2]), i(w[3])), BlockState.of(w[4]));
            case "fill" -> {
                ServerLevel level = level(w, 8);
                for (int x = Math.min(i(w[1]), i(w[4])); x <= Math.max(i(w[1]), i(w[4])); x++) {
                    for (int y = Math.min(i(w[2]), i(w[5])); y <= Math.max(i(w[2]), i(w[5])); y++) {
                        for (int z = Math.min(i(w[3]), i(w[6])); z <= Math.max(i(w[3]), i(w[6])); z++) {
                            level.setBlock(new BlockPos(x, y, z), BlockState.of(w[7]));
                        }
                    }
                }
            }
            case "hurt" -> say(((LivingEntity) target(w[1])).hurt(Float.parseFloat(w[2])) ? "hurt" : "no damage");
            case "kill" -> say(((LivingEntity) target(w[1])).die() ? "died" : "death cancelled");
            case "use" -> {
                ServerPlayer p = player(w[1]);
                Entity t = target(w[2]);
                InteractionResult main = this.server.hooks.interact(p, t, InteractionHand.MAIN_HAND);
                say("main hand " + (main == null ? "PASS" : main));
                if (main != InteractionResult.SUCCESS) {
                    InteractionResult off = this.server.hooks.interact(p, t, InteractionHand.OFF_HAND);
                    say("off hand " + (off == null ? "PASS" : off));
                }
            }
            case "attack" -> {
                ServerPlayer p = player(w[1]);
                Entity t = target(w[2]);
                say(this.server.hooks.attack(p, t) ? "attack cancelled" : t instanceof LivingEntity l && l.hurt(1) ? "hit" : "no damage");
            }
            case "useitem" -> {
                InteractionResult r = this.server.hooks.useItem(player(w[1]));
                say("use item " + (r == null ? "PASS" : r));
            }
            case "click" -> {
                ServerPlayer p = player(w[1]);
                BlockPos pos = new BlockPos(i(w[3]), i(w[4]), i(w[5]));
                boolean left = w[2].equals("left");
                InteractionResult r = this.server.hooks.clickBlock(p, pos, left);
                if (r != null) say("click cancelled " + r);
                else if (left && !this.server.hooks.changeBlock(p, pos)) {
                    say("broke " + p.level.getBlockState(pos));
                    p.level.setBlock(pos, BlockState.of("air"));
                } else say(left ? "block change cancelled" : "clicked");
            }
            case "pickup" -> {
                ServerPlayer p = player(w[1]);
                ItemEntity item = new ItemEntity();
                item.stack = new ItemStack(Item.byId(w[2]), 1);
                item.setPos(p.x, p.y, p.z);
                boolean refused = this.server.hooks.pickup(p, item);
                if (!refused) p.getInventory().add(item.stack);
                say(refused ? "pickup refused" : "picked up " + w[2]);
            }
            case "travel" -> {
                ServerPlayer p = player(w[1]);
                ServerLevel to = level(w, 2);
                int y = to.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(p.x), (int) Math.floor(p.z));
                say(p.teleportTo(to, p.x, Math.max(y, to.getMinY() + 1), p.z, java.util.Set.of(), p.yRot, p.xRot, true)
                        ? "travelled to " + to.dimension() : "travel cancelled");
            }
            case "push" -> target(w[1]).push(target(w[2]));
            case "respawn" -> say(this.server.getPlayerList().respawn(player(w[1])) ? "respawned" : "not dead");
            case "unload" -> say(level(w, 3).unloadChunk(i(w[1]) >> 4, i(w[2]) >> 4) ? "unloaded" : "not unloaded");
            case "load" -> level(w, 3).loadChunk(i(w[1]) >> 4, i(w[2]) >> 4);
            case "look" -> System.out.println("[look] " + target(w[1]).describe());
            default -> say("unknown action " + Arrays.toString(w));
        }
    }
}
