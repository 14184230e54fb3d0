// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.util.random;

import java.util.Objects;

/** A value with its weight in a weighted list. */
public record Weighted<T>(T value, int weight) {
    public Weighted {
        Objects.requireNonNull(value);
        if (weight < 0) throw new IllegalArgumentException("Weight should be >= 0");
    }
}
