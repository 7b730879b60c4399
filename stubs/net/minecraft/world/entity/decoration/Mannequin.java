/* Stand-in for Minecraft's Mannequin: a player-shaped entity showing a profile's skin. */
package net.minecraft.world.entity.decoration;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;

public class Mannequin extends LivingEntity {
    public ResolvableProfile profile;
    /**
     * Plain text here, while the game keeps a mannequin's description as a chat component.
     */
    public String description = "";

    public Mannequin() {
        this.type = "minecraft:mannequin";
    }

    @Override
    public void save(Map<String, Object> tag) {
        super.save(tag);
        if (this.profile != null) tag.put("profile", ResolvableProfile.CODEC.write(this.profile));
        tag.put("description", this.description);
    }

    @Override
    public void load(Map<?, ?> tag) {
        super.load(tag);
        if (tag.get("profile") != null) this.profile = ResolvableProfile.CODEC.read(tag.get("profile"));
        if (tag.get("description") instanceof String s) this.description = s;
    }

    @Override
    public String describe() {
        return super.describe() + " name=" + (this.customName == null ? "-" : this.customName.getString())
                + " profile=" + (this.profile == null ? "-" : this.profile.profile().name()) + " immovable="
                + this.immovable + " noGravity=" + this.noGravity;
    }
}
