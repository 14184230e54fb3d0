// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft;

/** Build-wide facts of the host. */
public final class SharedConstants {
    // 5023: the entity-chunk data version that the project's saved-entity scan upgrades to.
    private static final WorldVersion CURRENT_VERSION = new WorldVersion("1.21.11", new WorldVersion.DataVersion(5023));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }
}
