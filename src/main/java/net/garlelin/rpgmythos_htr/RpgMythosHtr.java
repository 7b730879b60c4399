/*
 * Mod entry point that registers a single HtrEvents instance on the NeoForge game event bus.
 */
package net.garlelin.rpgmythos_htr;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(RpgMythosHtr.MOD_ID)
public class RpgMythosHtr {
    public static final String MOD_ID = "rpgmythos_htr";

    public RpgMythosHtr(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(new HtrEvents());
    }
}
