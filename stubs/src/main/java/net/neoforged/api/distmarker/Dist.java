// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.api.distmarker;

/** The side a mod class is loaded on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
