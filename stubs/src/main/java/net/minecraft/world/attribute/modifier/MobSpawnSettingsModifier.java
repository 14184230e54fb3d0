// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute.modifier;

import net.minecraft.world.level.biome.MobSpawnSettings;

/** Spawn-settings modifiers. */
public final class MobSpawnSettingsModifier {
    /** Lays the argument over the base: its categories and costs replace the base's, the rest is kept. */
    private static final AttributeModifier<MobSpawnSettings, MobSpawnSettings> OVERLAY = MobSpawnSettings::overlay;

    private MobSpawnSettingsModifier() {
    }

    public static AttributeModifier<MobSpawnSettings, MobSpawnSettings> overlay() {
        return OVERLAY;
    }
}
