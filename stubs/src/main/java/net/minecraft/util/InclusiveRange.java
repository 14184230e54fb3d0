// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.util;

import java.util.Objects;

/** A closed range [minInclusive, maxInclusive]; an empty range is refused. */
public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
    public InclusiveRange {
        Objects.requireNonNull(minInclusive);
        Objects.requireNonNull(maxInclusive);
        if (minInclusive.compareTo(maxInclusive) > 0)
            throw new IllegalArgumentException("min_inclusive must be less than or equal to max_inclusive");
    }
}
