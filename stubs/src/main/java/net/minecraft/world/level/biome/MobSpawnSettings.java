// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.InclusiveRange;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** A biome's natural-spawn tables by category, and the spawn costs by entity type. */
public class MobSpawnSettings {
    /** One spawn row: the type and its group size. */
    public record SpawnerData(EntityType<?> type, InclusiveRange<Integer> count) {
        public SpawnerData {
            Objects.requireNonNull(type);
            Objects.requireNonNull(count);
        }
    }

    /** The density budget a spawned mob takes. */
    public record MobSpawnCost(double energyBudget, double charge) {
    }

    /** Collects spawn rows and costs. */
    public static class Builder {
        /**
         * Only categories given a row or noSpawns get an entry here; the host's builder starts
         * with every category, so there all are always defined.
         */
        protected final Map<MobCategory, WeightedList.Builder<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
        protected final Map<EntityType<?>, MobSpawnCost> mobSpawnCosts = new LinkedHashMap<>();

        public Builder addSpawn(MobCategory category, int weight, SpawnerData data) {
            spawners.computeIfAbsent(category, ignored -> WeightedList.builder()).add(data, weight);
            return this;
        }

        public Builder addSpawn(EntityType<?> type, int weight, int minCount, int maxCount) {
            return addSpawn(type.getCategory(), weight, new SpawnerData(type, new InclusiveRange<>(minCount, maxCount)));
        }

        public Builder addMobSpawnCost(EntityType<?> type, double energyBudget, double charge) {
            mobSpawnCosts.put(Objects.requireNonNull(type), new MobSpawnCost(energyBudget, charge));
            return this;
        }

        /** Defines the category with no rows. */
        public Builder noSpawns(MobCategory category) {
            spawners.computeIfAbsent(category, ignored -> WeightedList.builder());
            return this;
        }

        public MobSpawnSettings build() {
            Map<MobCategory, WeightedList<SpawnerData>> built = new EnumMap<>(MobCategory.class);
            spawners.forEach((category, rows) -> built.put(category, rows.build()));
            return new MobSpawnSettings(built, new LinkedHashMap<>(mobSpawnCosts));
        }
    }

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;
    private final Map<EntityType<?>, MobSpawnCost> mobSpawnCosts;

    private MobSpawnSettings(
            Map<MobCategory, WeightedList<SpawnerData>> spawners, Map<EntityType<?>, MobSpawnCost> mobSpawnCosts) {
        this.spawners = spawners;
        this.mobSpawnCosts = mobSpawnCosts;
    }

    public Set<MobCategory> definedCategories() {
        return java.util.Collections.unmodifiableSet(spawners.keySet());
    }

    /** The rows of a category; empty when the category is not defined. */
    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) {
        WeightedList<SpawnerData> rows = spawners.get(category);
        return rows != null ? rows : WeightedList.<SpawnerData>builder().build();
    }

    public WeightedList<SpawnerData> getMobsInCategory(MobCategory category) {
        return getMobsToSpawn(category);
    }

    public MobSpawnCost getMobSpawnCost(EntityType<?> type) {
        return mobSpawnCosts.get(type);
    }

    public Map<EntityType<?>, MobSpawnCost> allSpawnCosts() {
        return java.util.Collections.unmodifiableMap(mobSpawnCosts);
    }

    /** {@code base} with {@code top} laid over it: top's categories and costs replace these. */
    public static MobSpawnSettings overlay(MobSpawnSettings base, MobSpawnSettings top) {
        Builder builder = new Builder();
        for (MobSpawnSettings source : new MobSpawnSettings[] {base, top}) {
            for (Map.Entry<MobCategory, WeightedList<SpawnerData>> category : source.spawners.entrySet()) {
                if (source == base && top.spawners.containsKey(category.getKey())) {
                    continue;
                }
                builder.noSpawns(category.getKey());
                for (Weighted<SpawnerData> row : category.getValue().unwrap()) {
                    builder.addSpawn(category.getKey(), row.weight(), row.value());
                }
            }
            builder.mobSpawnCosts.putAll(source.mobSpawnCosts);
        }
        return builder.build();
    }
}
