/* Stand-in for Minecraft's NbtOps: plain Java values to and from NBT tags. */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    @Override
    public Tag fromJava(Object v) {
        if (v instanceof String s) return StringTag.valueOf(s);
        if (v instanceof Integer i) return IntTag.valueOf(i);
        if (v instanceof Double d) return DoubleTag.valueOf(d);
        if (v instanceof Float f) return FloatTag.valueOf(f);
        if (v instanceof Boolean b) return ByteTag.valueOf((byte) (b ? 1 : 0));
        if (v instanceof Byte b) return ByteTag.valueOf(b);
        if (v instanceof List<?> l) {
            ListTag list = new ListTag();
            l.forEach(e -> list.add(fromJava(e)));
            return list;
        }
        // Any value not matched above, a Long included, is cast to a Map and throws
        // ClassCastException, whereas Minecraft's NbtOps writes longs as LongTag.
        CompoundTag c = new CompoundTag();
        ((Map<?, ?>) v).forEach((k, e) -> c.put((String) k, fromJava(e)));
        return c;
    }

    @Override
    public Object toJava(Tag t) {
        if (t instanceof StringTag s) return s.value();
        if (t instanceof IntTag i) return i.value();
        if (t instanceof DoubleTag d) return d.value();
        if (t instanceof FloatTag f) return f.value();
        if (t instanceof ByteTag b) return b.value();
        if (t instanceof ListTag l) return l.stream().map(this::toJava).toList();
        if (t == null) return null;
        Map<String, Object> map = new LinkedHashMap<>();
        ((CompoundTag) t).tags.forEach((k, e) -> map.put(k, toJava(e)));
        return map;
    }
}
