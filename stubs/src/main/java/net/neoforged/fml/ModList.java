// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.fml;

import java.util.List;
import java.util.Objects;

import net.neoforged.neoforgespi.language.IModInfo;

/** The mods the loader found; the host installs it once before constructing mods. */
public class ModList {
    private static volatile ModList instance;
    private final List<IModInfo> mods;

    public ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList get() {
        return instance;
    }

    public static synchronized void install(ModList list) {
        if (instance != null) throw new IllegalStateException("Mod list already installed");
        instance = Objects.requireNonNull(list);
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
