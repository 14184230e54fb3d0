// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.common.world;

/** A structure's modifiable settings. The project names only the builder type; no setting is modelled. */
public class ModifiableStructureInfo {
    private ModifiableStructureInfo() {}

    public static final class StructureInfo {
        private StructureInfo() {}

        public static final class Builder {
        }
    }
}
