/*
 * Adds the NeoForge BiomeModifier overload that takes a RegistryAccess to two third-party biome
 * modifier classes and routes it to their existing three-argument modify. @Pseudo lets the mixin
 * be skipped when those classes are absent.
 */
package com.raldelor.mixin;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = {
        "com.github.alexthe666.alexsmobs.world.AMLeafcutterAntBiomeModifier",
        "com.github.alexthe666.alexsmobs.world.AMMobSpawnBiomeModifier"
}, remap = false)
public abstract class AlexsMobsBiomeModifierRegistryMixin implements BiomeModifier {
    // Binds to the target's own modify without a registry parameter; remap is off because the
    // target is not a Minecraft class.
    @Shadow(remap = false)
    public abstract void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

    @Override
    public void modify(
            RegistryAccess registryAccess,
            Holder<Biome> biome,
            Phase phase,
            ModifiableBiomeInfo.BiomeInfo.Builder builder
    ) {
        // The registry access is dropped here, so the existing method works only from biome, phase
        // and builder.
        this.modify(biome, phase, builder);
    }
}
