// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute;

import java.util.Objects;

/** A value of the environment that biomes can modify; {@code defaultValue} holds where nothing modifies it. */
public final class EnvironmentAttribute<Value> {
    private final String name;
    private final Value defaultValue;

    public EnvironmentAttribute(String name, Value defaultValue) {
        this.name = Objects.requireNonNull(name);
        this.defaultValue = Objects.requireNonNull(defaultValue);
    }

    public Value defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
