/*
 * Stand-in for Minecraft's DimensionDataStorage: each SavedData is read through its codec from
 * data/<namespace>/<path>.dat on first use and written back through it when dirty on save.
 */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {
    private final Path dir;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    private Path file(SavedDataType<?> type) {
        return this.dir.resolve(type.id().namespace()).resolve(type.id().path() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) this.cache.computeIfAbsent(type, t -> {
            Path f = file(type);
            if (!Files.exists(f)) return type.constructor().get();
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f))) {
                return type.codec().parse(NbtOps.INSTANCE, (Tag) in.readObject()).getOrThrow(IllegalStateException::new);
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        this.cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            Codec<SavedData> codec = (Codec<SavedData>) type.codec();
            Tag tag = codec.encodeStart(NbtOps.INSTANCE, data).getOrThrow(IllegalStateException::new);
            try {
                Files.createDirectories(file(type).getParent());
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file(type)))) {
                    out.writeObject(tag);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
