/* Stand-in for Minecraft's Items: the item the code names. */
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = Item.byId("air");
    public static final Item TOTEM_OF_UNDYING = Item.byId("totem_of_undying");
}
