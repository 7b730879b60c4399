/*
 * Stand-in NeoForge layer: the mod loader (reads META-INF/neoforge.mods.toml, finds the @Mod class
 * of that modId by scanning class bytes with ASM, constructs it with the mod bus) and the hooks,
 * which post NeoForge events on NeoForge.EVENT_BUS and honour their cancellation and results.
 */
package standin.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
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
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.LoggerFactory;
import standin.Launcher;
import standin.host.Hooks;

public final class NeoForgeLayer implements Hooks {

    public NeoForgeLayer() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        URL url = loader.getResource("META-INF/neoforge.mods.toml");
        String toml = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
        URI root = URI.create(url.toString().replaceFirst("META-INF/neoforge.mods.toml$", ""));
        Path dir = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()).getPath("/") : Path.of(root);
        // Every mod found is constructed with this one bus, unlike NeoForge, where each mod gets
        // its own mod bus.
        IEventBus modBus = BusBuilder.builder().build();
        for (String modId : Launcher.toml(toml, "modId")) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String cls = modClass(f, modId);
                    if (cls == null) continue;
                    LoggerFactory.getLogger("ModLoader").info("Loading mod {} ({})", modId, cls);
                    // Only a constructor taking just an IEventBus is tried, while NeoForge also
                    // accepts ones taking a ModContainer or Dist, or none.
                    Class.forName(cls, true, loader).getConstructor(IEventBus.class).newInstance(modBus);
                }
            }
        }
    }

    /** The class name if the class file carries @Mod(modId), else null. */
    private static String modClass(Path file, String modId) throws IOException {
        String[] found = {null};
        try (InputStream in = Files.newInputStream(file)) {
            ClassReader reader = new ClassReader(in);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (!desc.equals("Lnet/neoforged/fml/common/Mod;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if (modId.equals(value)) found[0] = reader.getClassName().replace('/', '.');
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return found[0];
    }

    private static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    private static boolean cancelled(Event event) {
        return ((ICancellableEvent) post(event)).isCanceled();
    }

    private static InteractionResult result(PlayerInteractEvent event) {
        return cancelled(event) ? event.getCancellationResult() : null;
    }

    @Override
    public boolean death(LivingEntity e) {
        return cancelled(new LivingDeathEvent(e));
    }

    @Override
    public boolean damage(LivingEntity e, float amount) {
        // The amount is not handed to the event, so listeners cannot read or change it as
        // NeoForge's event allows.
        return cancelled(new LivingIncomingDamageEvent(e));
    }

    @Override
    public InteractionResult interact(ServerPlayer p, Entity target, InteractionHand hand) {
        return result(new PlayerInteractEvent.EntityInteract(p, hand, target));
    }

    @Override
    public boolean attack(ServerPlayer p, Entity target) {
        return cancelled(new AttackEntityEvent(p, target));
    }

    @Override
    public InteractionResult useItem(ServerPlayer p) {
        return result(new PlayerInteractEvent.RightClickItem(p));
    }

    @Override
    public InteractionResult clickBlock(ServerPlayer p, BlockPos pos, boolean left) {
        // The position is not handed to the event, though NeoForge's click events carry it.
        return result(left ? new PlayerInteractEvent.LeftClickBlock(p) : new PlayerInteractEvent.RightClickBlock(p));
    }

    @Override
    public boolean pickup(ServerPlayer p, ItemEntity item) {
        // The item entity is not handed to the event, unlike NeoForge, whose Pre event carries it.
        return post(new ItemEntityPickupEvent.Pre(p)).canPickup() == TriState.FALSE;
    }

    @Override
    public boolean xpChange(ServerPlayer p, int points) {
        return cancelled(new PlayerXpEvent.XpChange(p));
    }

    @Override
    public boolean levelChange(ServerPlayer p, int levels) {
        return cancelled(new PlayerXpEvent.LevelChange(p));
    }

    @Override
    public boolean travel(Entity e, ResourceKey<Level> to) {
        // The destination is not handed to the event, though NeoForge's event carries it.
        return cancelled(new EntityTravelToDimensionEvent(e));
    }

    @Override
    public boolean joinLevel(Entity e, ServerLevel level, boolean fromDisk) {
        return cancelled(new EntityJoinLevelEvent(e, level, fromDisk));
    }

    @Override
    public void playerTick(ServerPlayer p) {
        post(new PlayerTickEvent.Post(p));
    }

    @Override
    public void loggedIn(ServerPlayer p) {
        post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    @Override
    public void registerCommands(MinecraftServer server) {
        post(new RegisterCommandsEvent(server.commands));
    }
}
