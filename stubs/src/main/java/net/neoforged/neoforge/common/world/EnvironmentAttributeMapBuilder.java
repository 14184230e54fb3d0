// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

import java.util.Objects;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.modifier.AttributeModifier;

/** A biome's environment-attribute entries under modification; reads see every write made so far. */
public class EnvironmentAttributeMapBuilder {
    private final EnvironmentAttributeMap.Builder entries = EnvironmentAttributeMap.builder();

    public static EnvironmentAttributeMapBuilder copyOf(EnvironmentAttributeMap map) {
        EnvironmentAttributeMapBuilder builder = new EnvironmentAttributeMapBuilder();
        for (EnvironmentAttribute<?> attribute : map.keySet()) builder.copyEntry(map, attribute);
        return builder;
    }

    private <V> void copyEntry(EnvironmentAttributeMap map, EnvironmentAttribute<V> attribute) {
        copyEntry(attribute, map.get(attribute));
    }

    private <V, A> void copyEntry(EnvironmentAttribute<V> attribute, EnvironmentAttributeMap.Entry<V, A> entry) {
        entries.modify(attribute, entry.modifier(), entry.argument());
    }

    /** The entry now held for the attribute, or null. */
    @SuppressWarnings("unchecked")
    public <V> EnvironmentAttributeMap.Entry<V, V> get(EnvironmentAttribute<V> attribute) {
        return (EnvironmentAttributeMap.Entry<V, V>) entries.build().get(Objects.requireNonNull(attribute));
    }

    /** Sets the attribute's entry, replacing any earlier one; returns the backing map builder. */
    public <V, A> EnvironmentAttributeMap.Builder modify(EnvironmentAttribute<V> attribute,
            AttributeModifier<V, A> modifier, A argument) {
        return entries.modify(attribute, modifier, argument);
    }

    public EnvironmentAttributeMap build() {
        return entries.build();
    }
}
