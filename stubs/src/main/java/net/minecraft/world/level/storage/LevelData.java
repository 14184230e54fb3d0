// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.core.GlobalPos;

/** Saved level settings; the stand-in keeps the world spawn. */
public interface LevelData {
    /** Where players respawn by default. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
    }
}
