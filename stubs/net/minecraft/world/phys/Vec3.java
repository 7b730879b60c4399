/* Stand-in for Minecraft's Vec3: a position, stored as a list of three doubles. */
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;

import java.util.List;

public final class Vec3 {
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().xmap(l -> new Vec3(l.get(0), l.get(1), l.get(2)),
            v -> List.of(v.x, v.y, v.z));
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Vec3 o) {
        double dx = o.x - this.x, dy = o.y - this.y, dz = o.z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
