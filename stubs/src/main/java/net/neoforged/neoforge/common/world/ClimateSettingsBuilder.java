// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

/** A biome's climate under modification. The project touches none of it, so nothing is modelled. */
public class ClimateSettingsBuilder {
}
