// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.core.HolderLookup;

/** The data a reload loads, read against the server's registries. */
public class ReloadableServerResources {
    private final HolderLookup.Provider registryLookup;

    public ReloadableServerResources(HolderLookup.Provider registryLookup) {
        this.registryLookup = Objects.requireNonNull(registryLookup);
    }

    public HolderLookup.Provider getRegistryLookup() {
        return registryLookup;
    }
}
