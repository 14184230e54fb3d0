// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.entity;

/** Data a group spawn passes from one member's finalization to the next. */
public interface SpawnGroupData {
}
