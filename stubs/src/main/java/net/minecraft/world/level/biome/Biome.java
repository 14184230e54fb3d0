// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/** A biome: its base temperature and the environment attributes it modifies. */
public class Biome {
    /** A list of biome ids, one id, or a "#tag", resolved through the registries. */
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME);

    private final float baseTemperature;
    private final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(float baseTemperature, EnvironmentAttributeMap attributes) {
        this.baseTemperature = baseTemperature;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(Objects.requireNonNull(attributes)));
    }

    /** The biome's settings before and after the host's biome-modifier pass. */
    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public EnvironmentAttributeMap getAttributes() {
        return modifiableBiomeInfo.get().environmentAttributes();
    }
}
