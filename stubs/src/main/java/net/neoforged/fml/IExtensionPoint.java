// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.fml;

/** A value a mod publishes on its container for other code to look up by type. */
public interface IExtensionPoint {
}
