// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.misc;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The capsid recipe reload listener, reading recipes against the given registries. */
public class CapsidRecipeManager implements PreparableReloadListener {
    private final HolderLookup.Provider registries;

    public CapsidRecipeManager(HolderLookup.Provider registries) {
        this.registries = Objects.requireNonNull(registries);
    }
}
