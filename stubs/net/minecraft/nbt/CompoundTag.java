/* Stand-in for Minecraft's CompoundTag: named tags, with the typed getters and setters in use. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    public final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * Returns nothing, where Minecraft's put returns the tag it replaced.
     */
    public void put(String key, Tag tag) {
        this.tags.put(key, tag);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public Tag get(String key) {
        return this.tags.get(key);
    }

    public String getString(String key) {
        return get(key) instanceof StringTag s ? s.value() : "";
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        this.tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }
}
