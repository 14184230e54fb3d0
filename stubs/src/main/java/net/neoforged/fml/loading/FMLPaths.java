// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Objects;

/** Folders the loader names; the host sets each before mods are constructed. */
public enum FMLPaths {
    CONFIGDIR;

    private volatile Path path;

    public Path get() {
        Path value = path;
        if (value == null) throw new IllegalStateException(name() + " not set by the host");
        return value;
    }

    public void set(Path value) {
        path = Objects.requireNonNull(value);
    }
}
