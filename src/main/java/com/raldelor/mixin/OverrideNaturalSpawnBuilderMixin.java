/*
 * Converts a natural-mob-spawn override in a NeoForge biome info builder into an overlay during
 * construction, then checks and restores it at build time. The constructor wrapper snapshots the
 * override's spawn lists and costs into per-builder fields and sets a flag. The build wrapper acts
 * only when that flag is true: it checks that every snapshotted entry and cost is still present,
 * writes the value back as override, and logs a running count. Any mismatch throws
 * IllegalStateException.
 */
package com.raldelor.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.attribute.modifier.MobSpawnSettingsModifier;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.EnvironmentAttributeMapBuilder;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The builder is a nested NeoForge class, so it is targeted by binary name with remapping off.
 */
@Mixin(targets = "net.neoforged.neoforge.common.world.ModifiableBiomeInfo$BiomeInfo$Builder", remap = false)
public abstract class OverrideNaturalSpawnBuilderMixin {
    @Unique
    private static final Logger primalrealms$LOGGER = LogUtils.getLogger();

    /**
     * Shared by all builders and incremented atomically, so the logged accepted count is a
     * process-wide running total that concurrent builds cannot undercount.
     */
    @Unique
    private static final AtomicInteger primalrealms$acceptedOverrides = new AtomicInteger();

    /**
     * Set only by the constructor wrapper and never cleared; it switches the build wrapper from
     * pass-through to checking mode.
     */
    @Unique
    private boolean primalrealms$naturalSpawnOverride;

    /**
     * Defaults to an empty immutable map, so a builder without an override has nothing to compare.
     */
    @Unique
    private Map<MobCategory, List<Weighted<MobSpawnSettings.SpawnerData>>> primalrealms$originalSpawns = Map.of();

    @Unique
    private Map<?, MobSpawnSettings.MobSpawnCost> primalrealms$originalCosts = Map.of();

    /**
     * ordinal 0 selects the first modifier() call site in the constructor.
     */
    @WrapOperation(
            method = "<init>(Lnet/minecraft/resources/ResourceKey;Lnet/neoforged/neoforge/common/world/ClimateSettingsBuilder;Lnet/neoforged/neoforge/common/world/EnvironmentAttributeMapBuilder;Lnet/neoforged/neoforge/common/world/BiomeSpecialEffectsBuilder;Lnet/neoforged/neoforge/common/world/BiomeGenerationSettingsBuilder;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/attribute/EnvironmentAttributeMap$Entry;modifier()Lnet/minecraft/world/attribute/modifier/AttributeModifier;",
                    ordinal = 0,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private AttributeModifier<MobSpawnSettings, ?> primalrealms$acceptKnownOverride(
            EnvironmentAttributeMap.Entry<MobSpawnSettings, ?> entry,
            Operation<AttributeModifier<MobSpawnSettings, ?>> original
    ) {
        var modifier = original.call(entry);
        // This is an identity comparison, so only the exact object returned by override() counts
        // as an override; other modifiers pass through unchanged.
        if (modifier != AttributeModifier.override()) {
            return modifier;
        }

        primalrealms$naturalSpawnOverride = true;
        // The override entry is expected to carry MobSpawnSettings; any other argument aborts
        // construction of the builder.
        if (!(entry.argument() instanceof MobSpawnSettings spawnSettings)) {
            throw new IllegalStateException("NeoForge natural-spawn override argument changed");
        }
        // EnumMap keeps categories in enum order, and List.copyOf copies each category's weighted
        // entries so later builder edits cannot alter the snapshot.
        var spawns = new EnumMap<MobCategory, List<Weighted<MobSpawnSettings.SpawnerData>>>(MobCategory.class);
        for (var category : spawnSettings.definedCategories()) {
            spawns.put(category, List.copyOf(spawnSettings.getMobsToSpawn(category).unwrap()));
        }
        primalrealms$originalSpawns = Map.copyOf(spawns);
        // Map.copyOf makes both snapshots immutable; it rejects null keys or values.
        primalrealms$originalCosts = Map.copyOf(spawnSettings.allSpawnCosts());
        // The builder receives overlay() in place of override(); build() later checks the result
        // and writes it back as override.
        return MobSpawnSettingsModifier.overlay();
    }

    /**
     * Wraps the first modify call in build(), which must be the natural-spawn writeback whenever
     * the flag is set.
     */
    @WrapOperation(
            method = "build()Lnet/neoforged/neoforge/common/world/ModifiableBiomeInfo$BiomeInfo;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/common/world/EnvironmentAttributeMapBuilder;modify(Lnet/minecraft/world/attribute/EnvironmentAttribute;Lnet/minecraft/world/attribute/modifier/AttributeModifier;Ljava/lang/Object;)Lnet/minecraft/world/attribute/EnvironmentAttributeMap$Builder;",
                    ordinal = 0,
                    remap = false
            ),
            remap = false,
            require = 1,
            allow = 1
    )
    private <Value, Argument> EnvironmentAttributeMap.Builder primalrealms$preserveOverrideWriteback(
            EnvironmentAttributeMapBuilder builder,
            EnvironmentAttribute<Value> attribute,
            AttributeModifier<Value, Argument> modifier,
            Argument argument,
            Operation<EnvironmentAttributeMap.Builder> original
    ) {
        // Builders whose constructor saw no override behave exactly as before.
        if (!primalrealms$naturalSpawnOverride) {
            return original.call(builder, attribute, modifier, argument);
        }
        // In checking mode the call must write NATURAL_MOB_SPAWNS with the overlay set in the
        // constructor and a MobSpawnSettings argument; any other shape would not match the
        // snapshot, so it throws.
        if (attribute != EnvironmentAttributes.NATURAL_MOB_SPAWNS
                || modifier != MobSpawnSettingsModifier.overlay()
                || !(argument instanceof MobSpawnSettings spawnSettings)) {
            throw new IllegalStateException("NeoForge natural-spawn writeback changed");
        }

        var acceptedModifier = AttributeModifier.override();
        // The unchecked cast only re-types override() to this call's generic parameters, which the
        // attribute check above ties to mob spawn settings.
        AttributeModifier<Value, Argument> acceptedTyped = (AttributeModifier<Value, Argument>) acceptedModifier;
        // The counts feed only the log line and cover only snapshotted categories. Example: a
        // snapshot of MONSTER 3 and CREATURE 2 against final lists of MONSTER 4 and CREATURE 2
        // gives originalEntries=5 and retainedEntries=6.
        int originalEntryCount = 0;
        int retainedEntryCount = 0;
        for (var category : primalrealms$originalSpawns.entrySet()) {
            var retained = spawnSettings.getMobsToSpawn(category.getKey()).unwrap();
            originalEntryCount += category.getValue().size();
            retainedEntryCount += retained.size();
            // containsAll compares entries with equals, so a removed or changed original entry
            // fails, while added entries and reordering pass.
            if (!retained.containsAll(category.getValue())) {
                throw new IllegalStateException("NeoForge natural-spawn override lost original entries");
            }
        }
        for (var cost : primalrealms$originalCosts.entrySet()) {
            // A removed key makes get return null and fails equals; costs added by modifiers are
            // not checked.
            if (!cost.getValue().equals(spawnSettings.allSpawnCosts().get(cost.getKey()))) {
                throw new IllegalStateException("NeoForge natural-spawn override lost original spawn costs");
            }
        }

        // Writes back with the override modifier in place of the overlay, keeping the builder's
        // final spawn settings as the argument.
        var result = original.call(builder, attribute, acceptedTyped, argument);
        // Incremented only after the writeback returns, so a failing writeback leaves the total
        // unchanged.
        int acceptedCount = primalrealms$acceptedOverrides.incrementAndGet();
        primalrealms$LOGGER.info(
                "Primal Realms spawn override compatibility PASS: accepted={} originalEntries={} retainedEntries={} originalCosts={} writeback=override",
                acceptedCount,
                originalEntryCount,
                retainedEntryCount,
                primalrealms$originalCosts.size()
        );
        return result;
    }
}
