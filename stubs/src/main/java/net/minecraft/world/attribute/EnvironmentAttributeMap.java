// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.attribute.modifier.AttributeModifier;

/** The modifiers a biome applies to environment attributes, one entry per attribute. */
public final class EnvironmentAttributeMap {
    /** One attribute's modifier and its argument. */
    public record Entry<Value, Argument>(AttributeModifier<Value, Argument> modifier, Argument argument) {
        public Entry {
            Objects.requireNonNull(modifier);
            Objects.requireNonNull(argument);
        }

        public Value applyModifier(Value base) {
            return modifier.apply(base, argument);
        }
    }

    /** Collects entries; a later entry for the same attribute replaces the earlier one. */
    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, Entry<?, ?>> entries = new LinkedHashMap<>();

        private Builder() {
        }

        public <Value, Argument> Builder modify(
                EnvironmentAttribute<Value> attribute, AttributeModifier<Value, Argument> modifier, Argument argument) {
            entries.put(Objects.requireNonNull(attribute), new Entry<>(modifier, argument));
            return this;
        }

        public EnvironmentAttributeMap build() {
            return new EnvironmentAttributeMap(Map.copyOf(entries));
        }
    }

    private final Map<EnvironmentAttribute<?>, Entry<?, ?>> entries;

    private EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Entry<?, ?>> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<EnvironmentAttribute<?>> keySet() {
        return entries.keySet();
    }

    @SuppressWarnings("unchecked")
    public <Value> Entry<Value, ?> get(EnvironmentAttribute<Value> attribute) {
        return (Entry<Value, ?>) entries.get(attribute);
    }
}
