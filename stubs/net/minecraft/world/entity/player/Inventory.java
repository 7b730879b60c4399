/*
 * Stand-in for Minecraft's player Inventory: 41 slots, 0-35 main (0-8 hotbar), 36-39 armour, 40
 * offhand; with a size, a plain container whose every slot takes added items.
 */
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items;
    private final int main;
    public int selected;

    public Inventory() {
        this(41, 36);
    }

    public Inventory(int size) {
        this(size, size);
    }

    private Inventory(int size, int main) {
        this.items = new ItemStack[size];
        this.main = main;
        clearContent();
    }

    public int getContainerSize() {
        return this.items.length;
    }

    public ItemStack getItem(int slot) {
        return this.items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        this.items[slot] = stack;
    }

    public void clearContent() {
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    /** Adds onto matching stacks, then into free main slots; true if all went in, else the stack keeps the rest. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < this.main && !stack.isEmpty(); i++) {
                ItemStack s = this.items[i];
                if (pass == 0 && !s.isEmpty() && s.getItem() == stack.getItem()) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                    s.setCount(s.getCount() + n);
                    stack.shrink(n);
                } else if (pass == 1 && s.isEmpty()) {
                    this.items[i] = stack.copy();
                    stack.setCount(0);
                }
            }
        }
        return stack.isEmpty();
    }
}
