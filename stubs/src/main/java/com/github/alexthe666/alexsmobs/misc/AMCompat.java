// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.misc;

import net.minecraft.resources.Identifier;

/** Alex's Mobs' helpers across Minecraft versions. */
public class AMCompat {
    public static Identifier rl(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }
}
