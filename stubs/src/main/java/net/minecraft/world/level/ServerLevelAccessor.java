// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** Access to the server level behind a spawn or generation step. */
public interface ServerLevelAccessor extends BlockGetter {
    ServerLevel getLevel();
}
