// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.modifier.AttributeModifier;
import net.minecraft.world.attribute.modifier.MobSpawnSettingsModifier;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/** A biome's settings before and after the biome-modifier pass. */
public class ModifiableBiomeInfo {
    private final BiomeInfo originalBiomeInfo;
    private BiomeInfo modifiedBiomeInfo;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = Objects.requireNonNull(originalBiomeInfo);
    }

    /** The modified settings once the pass has run, else the original ones. */
    public BiomeInfo get() {
        return modifiedBiomeInfo != null ? modifiedBiomeInfo : originalBiomeInfo;
    }

    /** The host's pass for one biome: each phase in order, each modifier within it; runs once. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers, RegistryAccess registryAccess) {
        if (modifiedBiomeInfo != null) throw new IllegalStateException("Biome modifiers already applied");
        ResourceKey<Biome> key = biome.unwrapKey().orElseThrow(() -> new IllegalArgumentException("Unregistered biome"));
        BiomeInfo.Builder builder = new BiomeInfo.Builder(key, new ClimateSettingsBuilder(),
                EnvironmentAttributeMapBuilder.copyOf(originalBiomeInfo.environmentAttributes()),
                new BiomeSpecialEffectsBuilder(), new BiomeGenerationSettingsBuilder());
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
            for (BiomeModifier modifier : modifiers) modifier.modify(registryAccess, biome, phase, builder);
        modifiedBiomeInfo = builder.build();
    }

    /** A biome's settings; of them the project reads and changes only the environment attributes. */
    public record BiomeInfo(EnvironmentAttributeMap environmentAttributes) {
        public BiomeInfo {
            Objects.requireNonNull(environmentAttributes);
        }

        /**
         * What modifiers change. The natural-spawn entry, when it is an overlay, seeds the spawn builder; the
         * table is written back as an overlay on build when modifiers changed it.
         */
        public static class Builder {
            private final EnvironmentAttributeMapBuilder attributes;
            private final MobSpawnSettings initialSpawns;
            private final MobSpawnSettingsBuilder mobSpawnSettings;

            public Builder(ResourceKey<Biome> biome, ClimateSettingsBuilder climate,
                    EnvironmentAttributeMapBuilder attributes, BiomeSpecialEffectsBuilder effects,
                    BiomeGenerationSettingsBuilder generation) {
                Objects.requireNonNull(biome);
                Objects.requireNonNull(climate);
                Objects.requireNonNull(effects);
                Objects.requireNonNull(generation);
                this.attributes = Objects.requireNonNull(attributes);
                MobSpawnSettings spawns = new MobSpawnSettings.Builder().build();
                EnvironmentAttributeMap.Entry<MobSpawnSettings, MobSpawnSettings> entry =
                        attributes.get(EnvironmentAttributes.NATURAL_MOB_SPAWNS);
                if (entry != null) {
                    AttributeModifier<MobSpawnSettings, MobSpawnSettings> modifier = entry.modifier();
                    if (modifier == MobSpawnSettingsModifier.overlay()) spawns = entry.argument();
                }
                this.initialSpawns = spawns;
                this.mobSpawnSettings = new MobSpawnSettingsBuilder(spawns);
            }

            public EnvironmentAttributeMapBuilder getAttributes() {
                return attributes;
            }

            public MobSpawnSettingsBuilder getMobSpawnSettings() {
                return mobSpawnSettings;
            }

            public BiomeInfo build() {
                MobSpawnSettings spawns = mobSpawnSettings.build();
                if (!sameSpawns(initialSpawns, spawns))
                    attributes.modify(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettingsModifier.overlay(), spawns);
                return new BiomeInfo(attributes.build());
            }

            private static boolean sameSpawns(MobSpawnSettings first, MobSpawnSettings second) {
                if (!first.definedCategories().equals(second.definedCategories())
                        || !first.allSpawnCosts().equals(second.allSpawnCosts())) return false;
                for (MobCategory category : first.definedCategories())
                    if (!first.getMobsToSpawn(category).unwrap().equals(second.getMobsToSpawn(category).unwrap()))
                        return false;
                return true;
            }
        }
    }
}
