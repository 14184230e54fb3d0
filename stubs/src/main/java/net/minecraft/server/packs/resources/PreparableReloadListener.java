// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.server.packs.resources;

/** Something a resource reload rebuilds. */
public interface PreparableReloadListener {
}
