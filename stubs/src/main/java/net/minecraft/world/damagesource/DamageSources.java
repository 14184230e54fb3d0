// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.damagesource;

/** The level's damage sources without an entity. */
public class DamageSources {
    public DamageSource dryOut() {
        return new DamageSource("dryout", null, null);
    }

    public DamageSource freeze() {
        return new DamageSource("freeze", null, null);
    }

    public DamageSource hotFloor() {
        return new DamageSource("hotFloor", null, null);
    }
}
