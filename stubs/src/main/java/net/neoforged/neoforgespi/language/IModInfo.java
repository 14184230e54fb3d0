// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforgespi.language;

/** Identity of one loaded mod. */
public interface IModInfo {
    String getModId();

    /**
     * Returns a String in this stub; NeoForge returns an ArtifactVersion.
     */
    String getVersion();
}
