/*
 * Stand-in for Minecraft's Entity: id, level, position, rotation and the flags the code reads and
 * writes, saved to and loaded from NBT (as plain Java values through NbtOps). data holds per-object
 * values a platform layer keeps that the game has no field for.
 */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public String type = "minecraft:entity";
    public UUID uuid = UUID.randomUUID();
    public ServerLevel level;
    public double x, y, z;
    public float yRot, xRot;
    public boolean removed, silent, invulnerable, noGravity, invisible, immovable;
    public int fireTicks;
    public Pose pose = Pose.STANDING;
    public Component customName;
    public final Map<String, Object> data = new HashMap<>();

    public UUID getUUID() {
        return this.uuid;
    }

    public Level level() {
        return this.level;
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void clearFire() {
        this.fireTicks = 0;
    }

    public Pose getPose() {
        return this.pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (this.level != null) this.level.loadAround(this);
    }

    public void discard() {
        this.removed = true;
        if (this.level != null) this.level.removeEntity(this);
    }

    /** Moves the entity, across levels through the travel hook; false when the travel is refused. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<?> relative, float yRot, float xRot,
            boolean setCamera) {
        // This stub ignores relative and setCamera, while the game counts the listed axes as
        // offsets from the current position; across levels it also moves this same object, where
        // the game puts a new copy of a non-player entity in the target level.
        if (to != this.level) {
            if (this.level.getServer().hooks.travel(this, to.dimension())) return false;
            this.level.removeEntity(this);
            this.level = to;
            to.entities.put(this.uuid, this);
        }
        this.yRot = yRot;
        this.xRot = xRot;
        setPos(x, y, z);
        return true;
    }

    /** Pushes the two entities apart, as colliding entities are each tick. */
    public void push(Entity other) {
        double dx = other.x - this.x, dz = other.z - this.z, d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double f = Math.min(1.0, 1.0 / d) * 0.05 / d;
        // This stub moves the positions at once, while the game adds the push to each entity's
        // velocity.
        if (!this.immovable) setPos(this.x - dx * f, this.y, this.z - dz * f);
        if (!other.immovable) other.setPos(other.x + dx * f, other.y, other.z + dz * f);
    }

    public void save(Map<String, Object> tag) {
        tag.put("id", this.type);
        tag.put("UUID", this.uuid.toString());
        tag.put("Pos", List.of(this.x, this.y, this.z));
        tag.put("Rotation", List.of(this.yRot, this.xRot));
        tag.put("Invulnerable", this.invulnerable);
        tag.put("NoGravity", this.noGravity);
        tag.put("Silent", this.silent);
        tag.put("Invisible", this.invisible);
        tag.put("immovable", this.immovable);
        tag.put("pose", this.pose.name().toLowerCase());
        if (this.customName != null) tag.put("CustomName", this.customName.getString());
        Map<String, Object> kept = new HashMap<>();
        this.data.forEach((k, v) -> {
            if (v instanceof String || v instanceof Number || v instanceof Boolean) kept.put(k, v);
        });
        tag.put("data", kept);
    }

    public void load(Map<?, ?> tag) {
        if (tag.get("UUID") instanceof String s) this.uuid = UUID.fromString(s);
        if (tag.get("Pos") instanceof List<?> p) setPos(num(p.get(0)), num(p.get(1)), num(p.get(2)));
        if (tag.get("Rotation") instanceof List<?> r) {
            this.yRot = (float) num(r.get(0));
            this.xRot = (float) num(r.get(1));
        }
        this.invulnerable = flag(tag, "Invulnerable");
        this.noGravity = flag(tag, "NoGravity");
        this.silent = flag(tag, "Silent");
        this.invisible = flag(tag, "Invisible");
        this.immovable = flag(tag, "immovable");
        if (tag.get("pose") instanceof String s) this.pose = Pose.valueOf(s.toUpperCase());
        if (tag.get("CustomName") instanceof String s) this.customName = Component.literal(s);
        if (tag.get("data") instanceof Map<?, ?> m) m.forEach((k, v) -> this.data.put((String) k, v instanceof Byte b ? b != 0 : v));
    }

    protected static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    protected static boolean flag(Map<?, ?> tag, String key) {
        return tag.get(key) instanceof Number n ? n.intValue() != 0 : Boolean.TRUE.equals(tag.get(key));
    }

    public String describe() {
        return String.format("%s %s %.2f %.2f %.2f invulnerable=%s invisible=%s silent=%s pose=%s%s", this.type,
                this.level == null ? "-" : this.level.dimension(), this.x, this.y, this.z, this.invulnerable,
                this.invisible, this.silent, this.pose.name().toLowerCase(), this.data.isEmpty() ? "" : " " + this.data);
    }
}
