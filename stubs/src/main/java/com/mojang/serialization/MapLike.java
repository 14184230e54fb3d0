// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.serialization;

/** The fields of a map value, read by name. */
@FunctionalInterface
public interface MapLike<T> {
    /** The field's value, or null when the map has no such field. */
    T get(String key);
}
