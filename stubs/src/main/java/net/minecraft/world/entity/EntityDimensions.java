// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/** Body width and height. */
public record EntityDimensions(float width, float height) {
    /** The body standing at the given feet position. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
