// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

import java.util.Set;

import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** A spawn-settings builder seeded with existing settings, whose tables can be read while modifying. */
public class MobSpawnSettingsBuilder extends MobSpawnSettings.Builder {
    public MobSpawnSettingsBuilder(MobSpawnSettings original) {
        for (MobCategory category : original.definedCategories()) {
            noSpawns(category);
            for (Weighted<MobSpawnSettings.SpawnerData> row : original.getMobsToSpawn(category).unwrap())
                addSpawn(category, row.weight(), row.value());
        }
        mobSpawnCosts.putAll(original.allSpawnCosts());
    }

    public Set<MobCategory> getSpawnerTypes() {
        return spawners.keySet();
    }

    /** The category's table, or null when the category is not defined. */
    public WeightedList.Builder<MobSpawnSettings.SpawnerData> getSpawner(MobCategory category) {
        return spawners.get(category);
    }
}
