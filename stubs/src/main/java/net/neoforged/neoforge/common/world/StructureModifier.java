// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A datapack-loaded change to structures, applied once per structure and phase. */
public interface StructureModifier {
    void modify(RegistryAccess registryAccess, Holder<Structure> structure, Phase phase,
            ModifiableStructureInfo.StructureInfo.Builder builder);

    /** The passes, in the order the host runs them over all modifiers. */
    enum Phase {
        BEFORE_EVERYTHING,
        ADD,
        REMOVE,
        MODIFY,
        AFTER_EVERYTHING
    }
}
