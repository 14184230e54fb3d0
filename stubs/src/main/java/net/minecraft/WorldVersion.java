// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft;

import java.util.Objects;

/** The host's game version and the data version of what it saves. */
public record WorldVersion(String name, DataVersion dataVersion) {
    public WorldVersion {
        Objects.requireNonNull(name);
        Objects.requireNonNull(dataVersion);
    }

    public record DataVersion(int version) {
    }
}
