/* Stand-in for Minecraft's ItemStack: an item and a count, stacking to 64. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class ItemStack {
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> s.item.toString()),
            Codec.INT.fieldOf("count").forGetter(ItemStack::getCount)
    ).apply(i, (id, count) -> new ItemStack(Item.byId(id), count)));
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return this.item;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        // Fixed at 64 for every item in this stub, while the game uses each item's own limit,
        // which is 1 for a totem.
        return 64;
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    public boolean isEmpty() {
        return this.count <= 0 || this.item == Items.AIR;
    }

    public void shrink(int n) {
        this.count -= n;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(this.item, this.count);
    }

    @Override
    public String toString() {
        return this.count + " " + this.item;
    }
}
