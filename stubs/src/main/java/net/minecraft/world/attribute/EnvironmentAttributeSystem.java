// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Reads an environment attribute at a position: the default, modified by the biome there. */
public final class EnvironmentAttributeSystem {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) {
        this.level = Objects.requireNonNull(level);
    }

    public <Value> Value getValue(EnvironmentAttribute<Value> attribute, BlockPos pos) {
        Biome biome = level.getBiomeManager().getBiome(pos).value();
        EnvironmentAttributeMap.Entry<Value, ?> entry = biome.getAttributes().get(attribute);
        return entry == null ? attribute.defaultValue() : entry.applyModifier(attribute.defaultValue());
    }
}
