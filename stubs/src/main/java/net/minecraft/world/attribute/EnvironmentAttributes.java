// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute;

import net.minecraft.world.level.biome.MobSpawnSettings;

/** The environment attributes the project reads. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS =
            new EnvironmentAttribute<>("minecraft:gameplay/natural_mob_spawns", new MobSpawnSettings.Builder().build());

    private EnvironmentAttributes() {
    }
}
