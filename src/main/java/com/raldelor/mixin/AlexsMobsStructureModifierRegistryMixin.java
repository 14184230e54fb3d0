/*
 * Adds the NeoForge StructureModifier overload that takes a RegistryAccess to a third-party
 * structure modifier class and routes it to the class's existing three-argument modify. @Pseudo
 * lets the mixin be skipped when that class is absent.
 */
package com.raldelor.mixin;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.world.ModifiableStructureInfo;
import net.neoforged.neoforge.common.world.StructureModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "com.github.alexthe666.alexsmobs.world.AMMobSpawnStructureModifier", remap = false)
public abstract class AlexsMobsStructureModifierRegistryMixin implements StructureModifier {
    /**
     * Binds to the target's own modify without a registry parameter; remap is off because the
     * target is not a Minecraft class.
     */
    @Shadow(remap = false)
    public abstract void modify(
            Holder<Structure> structure,
            Phase phase,
            ModifiableStructureInfo.StructureInfo.Builder builder
    );

    @Override
    public void modify(
            RegistryAccess registryAccess,
            Holder<Structure> structure,
            Phase phase,
            ModifiableStructureInfo.StructureInfo.Builder builder
    ) {
        // The registry access is dropped here, so the existing method works only from structure,
        // phase and builder.
        this.modify(structure, phase, builder);
    }
}
