/* Stand-in for Minecraft's Item: an item type by id, interned so items compare with ==. */
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class Item {
    private static final Map<Identifier, Item> BY_ID = new ConcurrentHashMap<>();
    public final Identifier id;

    private Item(Identifier id) {
        this.id = id;
    }

    public static Item byId(String id) {
        return BY_ID.computeIfAbsent(Identifier.parse(id), Item::new);
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
