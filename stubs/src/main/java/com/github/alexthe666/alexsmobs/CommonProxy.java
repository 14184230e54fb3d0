// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs;

import java.util.Objects;

import com.github.alexthe666.alexsmobs.misc.CapsidRecipeManager;

import net.minecraft.core.HolderLookup;

/** Side-shared services of Alex's Mobs. */
public class CommonProxy {
    public CapsidRecipeManager getCapsidRecipeManager(HolderLookup.Provider registries) {
        return new CapsidRecipeManager(Objects.requireNonNull(registries));
    }
}
