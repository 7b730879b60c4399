/*
 * Stand-in for Minecraft's LivingEntity: health, effects, and the damage and death paths, which call
 * the platform hooks where the game fires its events.
 */
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffectInstance;

public class LivingEntity extends Entity {
    public float health = 20;
    public final Map<String, MobEffectInstance> effects = new LinkedHashMap<>();

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return 20;
    }

    public boolean hasEffect(String effect) {
        return this.effects.containsKey(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        this.effects.put(effect.effect(), effect);
        return true;
    }

    public boolean removeEffect(String effect) {
        return this.effects.remove(effect) != null;
    }

    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    /** Damage: the incoming-damage hook, then invulnerability, then health; true if it was taken. */
    public boolean hurt(float amount) {
        if (this.level.getServer().hooks.damage(this, amount) || isInvulnerable()) return false;
        setHealth(this.health - amount);
        if (this.health <= 0) die();
        return true;
    }

    /** Death: the death hook may cancel it; otherwise the entity dies. */
    public boolean die() {
        this.health = 0;
        if (this.level.getServer().hooks.death(this)) return false;
        onDeath();
        return true;
    }

    protected void onDeath() {
        discard();
    }

    @Override
    public void save(Map<String, Object> tag) {
        super.save(tag);
        tag.put("Health", this.health);
        tag.put("effects", java.util.List.copyOf(this.effects.keySet()));
    }

    @Override
    public void load(Map<?, ?> tag) {
        super.load(tag);
        if (tag.containsKey("Health")) this.health = (float) num(tag.get("Health"));
        if (tag.get("effects") instanceof java.util.List<?> l) {
            l.forEach(e -> addEffect(new MobEffectInstance((String) e, -1, 0, false, false, false)));
        }
    }

    @Override
    public String describe() {
        return super.describe() + " health=" + this.health + " effects=" + this.effects.keySet();
    }
}
