// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Data being saved. */
public interface ValueOutput {
    void putString(String key, String value);

    /** Writes every entry of the tag at this level. */
    void store(CompoundTag values);
}
