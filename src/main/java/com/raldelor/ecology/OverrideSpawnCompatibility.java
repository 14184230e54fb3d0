/*
 * Adds natural-spawn entries to a builder whose NATURAL_MOB_SPAWNS entry is an override, by
 * copying the existing settings, adding the new spawns and writing the result back as a new
 * override. A missing or overlay entry yields USE_STANDARD_BUILDER, any other modifier yields
 * UNSUPPORTED_MODIFIER, and an empty list yields EMPTY, all without touching the builder. Size,
 * duplicate and weight-total checks all run before the single write, so a thrown
 * IllegalArgumentException leaves the builder unchanged.
 */
package com.raldelor.ecology;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.attribute.modifier.MobSpawnSettingsModifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.EnvironmentAttributeMapBuilder;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;

/** Appends bounded natural-spawn additions to an override spawn table; no builder is retained. */
public final class OverrideSpawnCompatibility {
    private OverrideSpawnCompatibility() {}
    public enum Result { APPLIED, EMPTY, USE_STANDARD_BUILDER, UNSUPPORTED_MODIFIER }
    public record Addition(EntityType<?> type, int weight, int minimum, int maximum) {
        /**
         * Rejects MISC types, weights below 1, and group sizes that are not within 1 to 64 with
         * minimum at most maximum.
         */
        public Addition {
            Objects.requireNonNull(type);
            if (type.getCategory() == MobCategory.MISC || weight < 1 || minimum < 1 || maximum < minimum
                    || maximum > 64) throw new IllegalArgumentException("Invalid bounded natural-spawn addition");
        }
    }

    public static Result append(EnvironmentAttributeMapBuilder builder, List<Addition> additions) {
        Objects.requireNonNull(builder);
        // A null list or null element throws before the builder is read.
        List<Addition> requested = List.copyOf(additions);
        if (requested.size() > 64) throw new IllegalArgumentException("Spawn addition limit");
        if (requested.isEmpty()) return Result.EMPTY;
        EnvironmentAttributeMap.Entry<MobSpawnSettings, MobSpawnSettings> entry =
            builder.get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
        if (entry == null || entry.modifier() == MobSpawnSettingsModifier.overlay()) return Result.USE_STANDARD_BUILDER;
        if (entry.modifier() != AttributeModifier.override() || !(entry.argument() instanceof MobSpawnSettings existing))
            return Result.UNSUPPORTED_MODIFIER;
        // Per-category totals are summed as long and indexed by category ordinal, so they can pass
        // Integer.MAX_VALUE before the check below.
        Set<EntityType<?>> types = new HashSet<>(); long[] weights = new long[MobCategory.values().length];
        int examined = 0;
        for (MobCategory category : existing.definedCategories()) {
            for (Weighted<MobSpawnSettings.SpawnerData> cell : existing.getMobsInCategory(category).unwrap()) {
                // The existing table is capped at 4096 entries in total, and negative weights are
                // rejected.
                if (++examined > 4096 || cell.weight() < 0) throw new IllegalArgumentException("Existing table outside verified bounds");
                types.add(cell.value().type()); weights[category.ordinal()] += cell.weight(); }
        }
        for (Addition addition : requested) {
            // A type already present in any category, or listed twice in the request, throws;
            // adding a cow to a table that already has cows fails.
            if (!types.add(addition.type()))
                throw new IllegalArgumentException("Duplicate existing/requested spawn type");
            weights[addition.type().getCategory().ordinal()] += addition.weight();
        }
        // An existing category total of Integer.MAX_VALUE plus an addition of weight 1 throws
        // here, before anything is written.
        for (long weight : weights) if (weight > Integer.MAX_VALUE) throw new IllegalArgumentException("Weighted table overflow");
        // Costs and all existing categories carry over from the existing settings.
        MobSpawnSettingsBuilder settings = new MobSpawnSettingsBuilder(existing);
        for (Addition addition : requested) settings.addSpawn(addition.type(), addition.weight(), addition.minimum(), addition.maximum());
        builder.modify(EnvironmentAttributes.NATURAL_MOB_SPAWNS, AttributeModifier.override(), settings.build());
        return Result.APPLIED;
    }
}
