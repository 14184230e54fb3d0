/*
 * Adds a bounded list of mob spawn entries to a chosen set of biomes as a NeoForge biome modifier.
 * The codecs decode each entry from four JSON fields, reject lists outside 1 to 64 entries, and
 * reject repeated entity types; the constructor repeats the length and duplicate checks for
 * instances built in code. During the ADD phase, modify first passes the additions to
 * OverrideSpawnCompatibility.append. It calls appendStandard only when that returns
 * USE_STANDARD_BUILDER. appendStandard checks the whole request against the biome's existing spawn
 * tables before it adds anything.
 */
package com.raldelor.ecology;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.MobSpawnSettingsBuilder;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public record PrimalSpawnBiomeModifier(
        HolderSet<Biome> biomes, List<OverrideSpawnCompatibility.Addition> additions) implements BiomeModifier {
    /**
     * Holds the four serialized values as plain data, so the codec can read them before the
     * Addition constructor runs and can throw.
     */
    private record Fields(EntityType<?> type, int weight, int minimum, int maximum) {}

    public static final Codec<OverrideSpawnCompatibility.Addition> ADDITION_CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    BuiltInRegistries.ENTITY_TYPE.byNameCodec()
                            .fieldOf("type")
                            .forGetter(Fields::type),
                    Codec.INT.fieldOf("weight").forGetter(Fields::weight),
                    Codec.INT.fieldOf("minimum").forGetter(Fields::minimum),
                    Codec.INT.fieldOf("maximum").forGetter(Fields::maximum))
                    .apply(instance, Fields::new))
            .flatXmap(
                    fields -> {
                        // An IllegalArgumentException from the Addition constructor becomes a
                        // DataResult error here, so a bad entry fails decoding instead of throwing
                        // out of the codec; encoding only copies the four accessors and never
                        // fails.
                        try {
                            return DataResult.success(new OverrideSpawnCompatibility.Addition(
                                    fields.type(), fields.weight(), fields.minimum(), fields.maximum()));
                        } catch (final IllegalArgumentException exception) {
                            return DataResult.error(() -> "Invalid bounded spawn addition");
                        }
                    },
                    addition -> DataResult.success(new Fields(
                            addition.type(), addition.weight(), addition.minimum(), addition.maximum())));
    /**
     * listOf(1, 64) limits the list length, and the validate step stops at the first repeated
     * entity type, so two entries for the same type fail even when their weights differ.
     */
    static final Codec<List<OverrideSpawnCompatibility.Addition>> ADDITIONS_CODEC = StrictSpawnDecoding.codec(
            ADDITION_CODEC.listOf(1, 64).validate(additions -> {
                final Set<EntityType<?>> types = new HashSet<>();
                for (final OverrideSpawnCompatibility.Addition addition : additions)
                    if (!types.add(addition.type()))
                        return DataResult.<List<OverrideSpawnCompatibility.Addition>>error(
                                () -> "Duplicate requested spawn type");
                return DataResult.success(additions);
            }));
    public static final MapCodec<PrimalSpawnBiomeModifier> CODEC = StrictSpawnDecoding.mapCodec(
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                            Biome.LIST_CODEC.fieldOf("biomes").forGetter(PrimalSpawnBiomeModifier::biomes),
                            ADDITIONS_CODEC.fieldOf("additions").forGetter(PrimalSpawnBiomeModifier::additions))
                    .apply(instance, PrimalSpawnBiomeModifier::new)));

    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list cannot reach
     * the record, and a null element throws NullPointerException.
     */
    public PrimalSpawnBiomeModifier {
        Objects.requireNonNull(biomes, "biomes required");
        additions = List.copyOf(Objects.requireNonNull(additions, "additions required"));
        if (additions.isEmpty()) throw new IllegalArgumentException("Additions cannot be empty");
        if (additions.size() > 64)
            throw new IllegalArgumentException("Spawn addition limit exceeded (max 64)");
        final Set<EntityType<?>> types = new HashSet<>();
        for (final OverrideSpawnCompatibility.Addition addition : additions)
            if (!types.add(addition.type()))
                throw new IllegalArgumentException(
                        "Duplicate entity type in requested additions: " + addition.type());
    }

    @Override
    public void modify(
            final RegistryAccess registryAccess,
            final Holder<Biome> biome,
            final Phase phase,
            final ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Any other phase, or a biome outside the configured set, leaves the builder unchanged.
        if (phase != Phase.ADD || !biomes.contains(biome)) return;
        final OverrideSpawnCompatibility.Result result = OverrideSpawnCompatibility.append(
                builder.getAttributes(), additions);
        // APPLIED and EMPTY both need no further work; a result that is none of the three named
        // values also falls through without changes.
        if (result == OverrideSpawnCompatibility.Result.APPLIED
                || result == OverrideSpawnCompatibility.Result.EMPTY) return;
        if (result == OverrideSpawnCompatibility.Result.USE_STANDARD_BUILDER)
            appendStandard(builder.getMobSpawnSettings(), additions);
    }

    /**
     * Public and static, so it can be called without a modifier instance; a null builder or list
     * throws NullPointerException, and an empty list returns without touching the builder.
     */
    public static void appendStandard(
            final MobSpawnSettingsBuilder builder,
            final List<OverrideSpawnCompatibility.Addition> additions) {
        Objects.requireNonNull(builder, "builder required");
        final List<OverrideSpawnCompatibility.Addition> requested = List.copyOf(
                Objects.requireNonNull(additions, "additions required"));
        if (requested.isEmpty()) return;
        if (requested.size() > 64)
            throw new IllegalArgumentException("Spawn addition limit exceeded");
        // Everything is validated before the builder is touched, so a rejected request leaves it unchanged.
        final Set<EntityType<?>> types = new HashSet<>();
        // One running total per MobCategory, indexed by ordinal; long sums of int weights cannot
        // wrap while they are being checked.
        final long[] categoryWeights = new long[MobCategory.values().length];
        long totalExisting = 0L;
        // Every existing type is recorded so a request cannot repeat one, and more than 4096
        // existing entries in total, or any negative weight, rejects the request.
        for (final MobCategory category : builder.getSpawnerTypes()) {
            final WeightedList.Builder<MobSpawnSettings.SpawnerData> table = builder.getSpawner(category);
            if (table == null) continue;
            final int categoryIndex = category.ordinal();
            for (final var entry : table.getList()) {
                totalExisting++;
                if (totalExisting > 4096 || entry.weight() < 0)
                    throw new IllegalArgumentException("Existing table outside verified bounds");
                types.add(entry.value().type());
                categoryWeights[categoryIndex] += entry.weight();
            }
        }
        // MISC-category types are refused; each type must be new to both the existing tables and
        // the earlier entries of the request, and its weight is added to its own category's total.
        for (final OverrideSpawnCompatibility.Addition addition : requested) {
            if (addition.type().getCategory() == MobCategory.MISC)
                throw new IllegalArgumentException(
                        "MISC category entity not permitted in natural spawn: " + addition.type());
            if (!types.add(addition.type()))
                throw new IllegalArgumentException(
                        "Duplicate entity type already present or requested: " + addition.type());
            categoryWeights[addition.type().getCategory().ordinal()] += addition.weight();
        }
        // Example: a category already totalling 2,147,483,000 plus an addition of weight 1,000
        // reaches 2,147,484,000, which is above Integer.MAX_VALUE (2,147,483,647), so the request
        // is rejected before any addSpawn.
        for (final long weight : categoryWeights)
            if (weight > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Category weighted table overflow");
        // Entries are added in request order, each with its own weight, minimum and maximum.
        for (final OverrideSpawnCompatibility.Addition addition : requested)
            builder.addSpawn(
                    addition.type(), addition.weight(), addition.minimum(), addition.maximum());
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        // Returns the same strict codec used to decode, so encoded modifiers pass through the same
        // list-length and duplicate checks.
        return CODEC;
    }
}
