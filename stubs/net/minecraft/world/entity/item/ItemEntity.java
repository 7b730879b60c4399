/* Stand-in for Minecraft's ItemEntity: a stack lying in the world. */
package net.minecraft.world.entity.item;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    public ItemStack stack = ItemStack.EMPTY;

    public ItemEntity() {
        this.type = "minecraft:item";
    }

    @Override
    public void save(Map<String, Object> tag) {
        super.save(tag);
        tag.put("Item", ItemStack.CODEC.write(this.stack));
    }

    @Override
    public void load(Map<?, ?> tag) {
        super.load(tag);
        // The game takes a missing Item as an empty stack, while this stub reads it with no check.
        this.stack = ItemStack.CODEC.read(tag.get("Item"));
    }
}
